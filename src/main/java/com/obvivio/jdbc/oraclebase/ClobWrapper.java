/*
 * Exposes a character LOB through the JDBC Clob interface, turning 1-based positions into LOB
 * reads and writes split into blocks no larger than blockSize. Every LOB call runs while holding
 * the lock returned by lock(), so calls on one connection from several threads do not interleave.
 * Each LOB call goes through open(), which fails once free() has cleared the LOB. The stream
 * classes keep their own position and take the lock per block, so a truncate or free between their
 * calls takes effect on the next block. The ASCII streams are built on top of the character
 * streams.
 */
package com.obvivio.jdbc.oraclebase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * The java.sql.Clob handed to applications: the JDBC methods over a character LOB (AbstractLob),
 * with 1-based positions as in JDBC.
 */
public class ClobWrapper implements Clob
{
	private static String footprint = "$Revision: #1 $";

	private AbstractLob lob;
	private final BaseConnection connection;
	private final ConversionContext errors;

	public ClobWrapper(AbstractLob lob, BaseConnection connection, ConversionContext errors)
	{
		this.lob = lob;
		this.connection = connection;
		this.errors = errors;
	}

	/** The LOB behind this object, null once freed (a bind sends its locator). */
	public AbstractLob getLob()
	{
		return lob;
	}

	/** The object calls on the LOB are serialized on: the connection, as the network is shared. */
	private Object lock()
	{
		// With no connection, the wrapper itself is the lock, which serializes only calls made
		// through this object.
		return connection != null ? connection : this;
	}

	private AbstractLob open() throws SQLException
	{
		// After free() the field is null, so every later call that needs the LOB fails here with
		// message 7162.
		if (lob == null)
			throw errors.createException(7162);
		return lob;
	}

	private SQLException badPosition(long pos, long length)
	{
		return errors.createException(7161, new String[] { String.valueOf(pos), String.valueOf(length) });
	}

	/** The read/write block size: the LOB's chunk size, or 32K characters if it reports none. */
	private int blockSize()
	{
		// A chunk size of 0, a negative one or one above 65536 falls back to 32768; for example
		// 8132 is used as is and 100000 gives 32768.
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
			return open().length();
		}
	}

	@Override
	public String getSubString(long pos, int length) throws SQLException
	{
		// Arguments are checked before taking the lock, so a bad position fails without touching
		// the LOB.
		if (pos < 1 || length < 0)
			throw badPosition(pos, length);
		synchronized (lock())
		{
			AbstractLob l = open();
			// Example: a LOB of 10 characters with pos 4 leaves 7 available, so asking for 20
			// returns 7 characters.
			long available = l.length() - (pos - 1);
			if (available <= 0 || length == 0)
				return "";
			int count = (int) Math.min(length, available);
			char[] chars = new char[count];
			int done = 0;
			while (done < count)
			{
				int n = l.read(chars, done, pos + done, Math.min(count - done, blockSize()));
				// A read that returns 0 or less ends the loop, and the string then holds only the
				// characters read so far.
				if (n <= 0)
					break;
				done += n;
			}
			return new String(chars, 0, done);
		}
	}

	@Override
	public Reader getCharacterStream() throws SQLException
	{
		// The open() call makes a freed Clob fail here rather than on the first read;
		// Long.MAX_VALUE lets the reader run until the LOB's length is reached.
		open();
		return new LobReader(1, Long.MAX_VALUE);
	}

	@Override
	public Reader getCharacterStream(long pos, long length) throws SQLException
	{
		// Example: for a LOB of 10 characters, pos 8 with length 3 passes (7 + 3 = 10), but length
		// 4 fails.
		if (pos < 1 || length < 0 || pos - 1 + length > length())
			throw badPosition(pos, length);
		return new LobReader(pos, length);
	}

	@Override
	public InputStream getAsciiStream() throws SQLException
	{
		// Buffering lets single-character reads be served from memory instead of asking the LOB
		// for one character per call.
		final Reader reader = new BufferedReader(getCharacterStream(), blockSize());
		return new InputStream()
		{
			@Override
			public int read() throws IOException
			{
				int c = reader.read();
				if (c < 0)
					return -1;
				// Any character above 127 comes out as '?'.
				return c < 128 ? c : '?';
			}

			@Override
			public void close() throws IOException
			{
				reader.close();
			}
		};
	}

	@Override
	public long position(String searchstr, long start) throws SQLException
	{
		// The start is checked first, so a bad start fails even when the search string is null.
		if (start < 1)
			throw badPosition(start, searchstr == null ? 0 : searchstr.length());
		if (searchstr == null)
			return -1;
		synchronized (lock())
		{
			return open().indexOf(searchstr, start);
		}
	}

	@Override
	public long position(Clob searchstr, long start) throws SQLException
	{
		if (searchstr == null)
			return -1;
		long n = searchstr.length();
		// A pattern longer than the int range cannot be fetched as one String, so it counts as not
		// found.
		if (n > Integer.MAX_VALUE)
			return -1;
		return position(searchstr.getSubString(1, (int) n), start);
	}

	@Override
	public int setString(long pos, String str) throws SQLException
	{
		return setString(pos, str, 0, str == null ? 0 : str.length());
	}

	@Override
	public int setString(long pos, String str, int offset, int len) throws SQLException
	{
		if (pos < 1 || str == null || offset < 0 || len < 0 || offset + len > str.length())
			throw badPosition(pos, len);
		char[] chars = str.toCharArray();
		synchronized (lock())
		{
			AbstractLob l = open();
			int done = 0;
			while (done < len)
			{
				// The return value is the number of characters written, and it is smaller than len
				// if a block write makes no progress.
				int n = l.write(pos + done, chars, offset + done, Math.min(len - done, blockSize()));
				if (n <= 0)
					break;
				done += n;
			}
			return done;
		}
	}

	@Override
	public Writer setCharacterStream(long pos) throws SQLException
	{
		if (pos < 1)
			throw badPosition(pos, 0);
		open();
		return new LobWriter(pos);
	}

	@Override
	public OutputStream setAsciiStream(long pos) throws SQLException
	{
		final Writer writer = setCharacterStream(pos);
		return new OutputStream()
		{
			@Override
			public void write(int b) throws IOException
			{
				// Each byte becomes the character with the same code, 0 to 255.
				writer.write(b & 0xFF);
			}

			@Override
			public void flush() throws IOException
			{
				writer.flush();
			}

			@Override
			public void close() throws IOException
			{
				writer.close();
			}
		};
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
		// Freeing an already freed Clob does nothing.
		if (lob == null)
			return;
		synchronized (lock())
		{
			lob.close();
			lob = null;
		}
	}

	private static IOException toIOException(SQLException e)
	{
		// Reader and Writer methods can throw only IOException, so the SQLException travels as its
		// cause.
		IOException io = new IOException(e.getMessage());
		io.initCause(e);
		return io;
	}

	/** Reads the LOB block by block from a start position, for at most a given count. */
	private class LobReader extends Reader
	{
		private long position;
		private long left;
		private boolean closed;

		LobReader(long position, long left)
		{
			this.position = position;
			this.left = left;
		}

		@Override
		public int read(char[] cbuf, int off, int len) throws IOException
		{
			if (closed)
				throw new IOException("closed");
			if (len == 0)
				return 0;
			if (left <= 0)
				return -1;
			// The block is limited by the caller's len, the count still allowed and the block
			// size; for example len 100000 with no count limit and a block size of 32768 reads
			// 32768.
			int n = (int) Math.min(Math.min(len, left), blockSize());
			try
			{
				synchronized (lock())
				{
					AbstractLob l = open();
					// The remaining length is recomputed on each call, under the lock, because the
					// LOB can change length between calls.
					long remaining = l.length() - (position - 1);
					if (remaining <= 0)
						return -1;
					n = l.read(cbuf, off, position, (int) Math.min(n, remaining));
				}
			}
			catch (SQLException e)
			{
				throw toIOException(e);
			}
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

	/** Collects characters and writes them to the LOB a block at a time. */
	private class LobWriter extends Writer
	{
		private long position;
		/**
		 * The buffer is sized once, from the block size in effect when the writer is created.
		 */
		private final char[] buffer = new char[blockSize()];
		private int count;
		private boolean closed;

		LobWriter(long position)
		{
			this.position = position;
		}

		@Override
		public void write(char[] cbuf, int off, int len) throws IOException
		{
			if (closed)
				throw new IOException("closed");
			while (len > 0)
			{
				int n = Math.min(len, buffer.length - count);
				System.arraycopy(cbuf, off, buffer, count, n);
				count += n;
				off += n;
				len -= n;
				// Flushing only when the buffer is full makes every LOB write a full block except
				// the last one.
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
						int n = open().write(position + done, buffer, done, count - done);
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
			// The position moves only after all buffered characters are written; if the write
			// throws, count is kept and the characters stay buffered.
			position += count;
			count = 0;
		}

		@Override
		public void close() throws IOException
		{
			// A second close does nothing; after close, write throws.
			if (closed)
				return;
			flush();
			closed = true;
		}
	}
}
