/*
 * Adapts a binary LOB to java.sql.Blob with 1-based positions. Each operation checks its
 * arguments, then calls the LOB under a lock on the connection, or on this object when there is no
 * connection. Reads and writes go in blocks sized by blockSize and loop until the count is reached
 * or the LOB makes no progress. The two inner streams keep their own position but share the outer
 * LOB and lock, and look up the LOB again on every call, so they fail once free has cleared it.
 * Inside the streams, SQLExceptions become IOExceptions that keep the original as their cause.
 */
package com.obvivio.jdbc.oraclebase;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * The java.sql.Blob handed to applications: the JDBC methods over a binary LOB (OracleLobBase),
 * with 1-based positions as in JDBC.
 */
public class BlobStream implements Blob
{
	private static String footprint = "$Revision: #1 $";

	/**
	 * Not final because free sets it to null, after which every call through open fails with 7162.
	 */
	private OracleLobBase lob;
	private final BaseConnection connection;
	private final ConversionContext errors;

	public BlobStream(OracleLobBase lob, BaseConnection connection, ConversionContext errors)
	{
		this.lob = lob;
		this.connection = connection;
		this.errors = errors;
	}

	/** The LOB behind this object, null once freed (a bind sends its locator). */
	public OracleLobBase getLob()
	{
		return lob;
	}

	/** The object calls on the LOB are serialized on: the connection, as the network is shared. */
	private Object lock()
	{
		return connection != null ? connection : this;
	}

	private OracleLobBase open() throws SQLException
	{
		if (lob == null)
			throw errors.createException(7162);
		return lob;
	}

	private SQLException badPosition(long pos, long length)
	{
		return errors.createException(7161, new String[] { String.valueOf(pos), String.valueOf(length) });
	}

	/** The read/write block size: the LOB's chunk size, or 32K if it reports none. */
	private int blockSize()
	{
		// A chunk size outside 1..65536 falls back to 32768; for example, 8132 gives 8132, while 0
		// or 100000 gives 32768.
		long chunk = lob == null ? 0 : lob.getChunkSize();
		if (chunk <= 0 || chunk > 65536)
			return 32768;
		return (int) chunk;
	}

	@Override
	public long length() throws SQLException
	{
		synchronized (lock())
		{
			return open().getLength();
		}
	}

	@Override
	public byte[] getBytes(long pos, int length) throws SQLException
	{
		if (pos < 1 || length < 0)
			throw badPosition(pos, length);
		synchronized (lock())
		{
			OracleLobBase l = open();
			// This is the count of bytes from pos to the end; for a length of 100 and pos 91 it is
			// 10, so getBytes(91, 50) returns 10 bytes.
			long available = l.getLength() - (pos - 1);
			if (available <= 0 || length == 0)
				return new byte[0];
			int count = (int) Math.min(length, available);
			byte[] bytes = new byte[count];
			int done = 0;
			while (done < count)
			{
				int n = l.readRange(bytes, done, pos + done, Math.min(count - done, blockSize()));
				// A read that returns nothing ends the loop, and the result is then cut to the
				// bytes actually read.
				if (n <= 0)
					break;
				done += n;
			}
			if (done < count)
			{
				byte[] shorter = new byte[done];
				System.arraycopy(bytes, 0, shorter, 0, done);
				bytes = shorter;
			}
			return bytes;
		}
	}

	@Override
	public InputStream getBinaryStream() throws SQLException
	{
		// This only checks that the LOB is not freed yet; because left is Long.MAX_VALUE, the
		// stream reads until the LOB's end.
		open();
		return new LobInputStream(1, Long.MAX_VALUE);
	}

	@Override
	public InputStream getBinaryStream(long pos, long length) throws SQLException
	{
		// The whole range must lie within the current length; with a length of 100, pos 91 with
		// length 10 passes, but length 11 fails.
		if (pos < 1 || length < 0 || pos - 1 + length > length())
			throw badPosition(pos, length);
		return new LobInputStream(pos, length);
	}

	@Override
	public long position(byte[] pattern, long start) throws SQLException
	{
		if (start < 1)
			throw badPosition(start, pattern == null ? 0 : pattern.length);
		// A null pattern after a valid start means "not found".
		if (pattern == null)
			return -1;
		synchronized (lock())
		{
			return open().findPattern(pattern, start);
		}
	}

	@Override
	public long position(Blob pattern, long start) throws SQLException
	{
		if (pattern == null)
			return -1;
		long n = pattern.length();
		// A pattern too long for a byte array is reported as not found.
		if (n > Integer.MAX_VALUE)
			return -1;
		return position(pattern.getBytes(1, (int) n), start);
	}

	@Override
	public int setBytes(long pos, byte[] bytes) throws SQLException
	{
		return setBytes(pos, bytes, 0, bytes == null ? 0 : bytes.length);
	}

	@Override
	public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException
	{
		if (pos < 1 || bytes == null || offset < 0 || len < 0 || offset + len > bytes.length)
			throw badPosition(pos, len);
		synchronized (lock())
		{
			OracleLobBase l = open();
			int done = 0;
			while (done < len)
			{
				// The LOB may take fewer bytes than offered, so the loop continues; a write of
				// zero stops it, and the count written so far is returned.
				int n = l.writeBytes(pos + done, bytes, offset + done, Math.min(len - done, blockSize()));
				if (n <= 0)
					break;
				done += n;
			}
			return done;
		}
	}

	@Override
	public OutputStream setBinaryStream(long pos) throws SQLException
	{
		if (pos < 1)
			throw badPosition(pos, 0);
		open();
		return new LobOutputStream(pos);
	}

	@Override
	public void truncate(long len) throws SQLException
	{
		if (len < 0)
			throw badPosition(1, len);
		synchronized (lock())
		{
			open().truncate(len);
		}
	}

	@Override
	public void free() throws SQLException
	{
		// A second free does nothing.
		if (lob == null)
			return;
		synchronized (lock())
		{
			lob.free();
			lob = null;
		}
	}

	private static IOException toIOException(SQLException e)
	{
		IOException io = new IOException(e.getMessage());
		io.initCause(e);
		return io;
	}

	/** Reads the LOB block by block from a start position, for at most a given count. */
	private class LobInputStream extends InputStream
	{
		private long position;
		private long left;
		private boolean closed;

		LobInputStream(long position, long left)
		{
			this.position = position;
			this.left = left;
		}

		@Override
		public int read() throws IOException
		{
			byte[] one = new byte[1];
			int n = read(one, 0, 1);
			return n <= 0 ? -1 : one[0] & 0xFF;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException
		{
			if (closed)
				throw new IOException("closed");
			if (len == 0)
				return 0;
			if (left <= 0)
				return -1;
			// Each call reads at most one block, and never more than the caller's len or the bytes
			// left.
			int n = (int) Math.min(Math.min(len, left), blockSize());
			try
			{
				synchronized (lock())
				{
					OracleLobBase l = open();
					// The remaining length is recomputed on every read, so a truncation made while
					// the stream is open ends it early.
					long remaining = l.getLength() - (position - 1);
					if (remaining <= 0)
						return -1;
					n = l.readRange(b, off, position, (int) Math.min(n, remaining));
				}
			}
			catch (SQLException e)
			{
				throw toIOException(e);
			}
			// A read of zero bytes is treated as the end of the stream.
			if (n <= 0)
				return -1;
			position += n;
			left -= n;
			return n;
		}

		@Override
		public void close()
		{
			closed = true;
		}
	}

	/** Collects bytes and writes them to the LOB a block at a time. */
	private class LobOutputStream extends OutputStream
	{
		private long position;
		/**
		 * The buffer size is fixed from blockSize when the stream is created.
		 */
		private final byte[] buffer = new byte[blockSize()];
		private int count;
		private boolean closed;

		LobOutputStream(long position)
		{
			this.position = position;
		}

		@Override
		public void write(int b) throws IOException
		{
			write(new byte[] { (byte) b }, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException
		{
			if (closed)
				throw new IOException("closed");
			while (len > 0)
			{
				int n = Math.min(len, buffer.length - count);
				System.arraycopy(b, off, buffer, count, n);
				count += n;
				off += n;
				len -= n;
				// A full buffer is written at once; a partial one waits for flush or close.
				if (count == buffer.length)
					flush();
			}
		}

		@Override
		public void flush() throws IOException
		{
			if (count == 0)
				return;
			try
			{
				synchronized (lock())
				{
					int done = 0;
					while (done < count)
					{
						// Writes repeat until the whole buffer is taken; if a write makes no
						// progress, the IOException leaves the buffer and position unchanged.
						int n = open().writeBytes(position + done, buffer, done, count - done);
						if (n <= 0)
							throw new IOException("The LOB write made no progress.");
						done += n;
					}
				}
			}
			catch (SQLException e)
			{
				throw toIOException(e);
			}
			// The position advances only after every buffered byte is written.
			position += count;
			count = 0;
		}

		@Override
		public void close() throws IOException
		{
			// A second close does nothing, while write after close throws.
			if (closed)
				return;
			flush();
			closed = true;
		}
	}
}
