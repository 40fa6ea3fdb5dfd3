/*
 * Wraps a server-side LOB locator and carries out its operations as request and response exchanges
 * over the connection's transport. Each operation takes the connection's shared LOB request,
 * initialises it with a numeric operation code and the locator bytes, sends it, and reads the
 * reply into the connection's shared status message. A nonzero error code in that reply becomes an
 * exception with code 6001. The first constructor creates a new LOB and fills it through
 * writeBytes, while the second wraps an existing locator. Writes and truncation store the returned
 * locator bytes and drop the cached length, so getLength asks the server again.
 */
package com.obvivio.jdbc.oracle;

import com.obvivio.jdbc.oracle.net8.RowDataMessage;
import com.obvivio.jdbc.oracle.net8.ExecuteRequest;
import com.obvivio.jdbc.oracle.net8.RequestHandler;
import com.obvivio.jdbc.oracle.net8.StatusMessage;
import com.obvivio.jdbc.oraclebase.DataValue;
import com.obvivio.jdbc.oraclebase.LobCodec;
import com.obvivio.jdbc.oraclebase.LobSource;
import com.obvivio.jdbc.oraclebase.OracleLobBase;
import com.obvivio.oracleutil.NetException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.CallableStatement;
import java.sql.SQLException;

/**
 * Server-side LOB operations for Blob and Clob values.
 */
public class OracleBinaryLob extends OracleLobBase {
	private static String footprint = "$Revision: #9 $"; //$NON-NLS-1$

	/**
	 * Set only by the wrapping constructor's create argument. It selects the open-before-read path
	 * in readRange and the close in free, and makes truncate and writeBytes throw 7008.
	 */
	private boolean temporary = false;

	/**
	 * True after ensureTempOpen succeeds and until free sends its close request, so the open
	 * request goes out once per open period.
	 */
	private boolean tempOpen = false;

	/**
	 * Cached byte count, meaningful only while lengthKnown is true.
	 */
	private long length = 0;

	/**
	 * Cleared by truncate and writeBytes because the server-side size may have changed; set by the
	 * creating constructor and by getLength after a server query.
	 */
	private boolean lengthKnown = false;

	LobLocator locator;

	private OracleImplConnection connection;

	/**
	 * Created by the first non-packet write and reused by every later write of this LOB.
	 */
	private BindValuePool bindPool = null;

    /**
     * Create a new LOB on the server and fill it with the given value.
     * 
     * @param context
     *            the context describing the LOB to create
     * @param source
     *            the value to copy when <code>inbuf</code> is null
     * @param inbuf
     *            the bytes to write, or null to read from <code>source</code>
     * @throws SQLException
     */
	public OracleBinaryLob(BindContext context, LobSource source,
			byte[] inbuf) throws SQLException {
		super(context.errors);
		connection = context.connection;
		/*
		 * Create the LOB on the server and read back its empty locator.
		 */
		RequestHandler handler = connection.transport;
		// After the response is processed, lobOp.data is wrapped as the locator of the new LOB, so
		// the creation must finish before any writeBytes call can use it.
		byte[] value = new byte[86];
		value[1] = (byte) 0x54;
		ExecuteRequest lobOp = connection.getLobRequest();
		lobOp.init(0x110, connection, null, 0);
		lobOp.data = value;
		lobOp.dataLength = value.length;
		lobOp.rowCount = 10;
		lobOp.offset = 0x01;
		lobOp.count = 0x71;
		lobOp.describe = true;
		lobOp.lastValue = 0x02;
		lobOp.returnFlag = true;
		lobOp.options = 1;
		lobOp.indexes = new int[1];
		lobOp.indexes[0] = 0;
		handler.sendRequest(lobOp);
		handler.flushIfPending();
		handler.readResponseHeader();
		StatusMessage response = connection.getLobResponse();
		connection.processResponseInto(lobOp, response);
		if (response.errorCode != 0) {
			String[] data = { response.errorMessage };
			throw connection.exceptions.createException(6001,
					data, response.getSqlState(), response.errorCode);
		}
		locator = new LobLocator(lobOp.data, false, false, false,
				connection);
		// LOB offsets start at 1, so the final length is writeOffset - 1; for a 10-byte input the
		// offset ends at 11 and the length is 10.
		long writeOffset = 1;
		/*
		 * Copy the initial value into the new LOB.
		 */
		if (inbuf == null) {
			InputStream input;
			// A string value is encoded with the source's charset info into one byte array; any
			// other type is read as a stream.
			if (source.getType() == DataValue.TYPE_STRING) {
				// just encode the string into bytes and use a
				// ByteArrayInputStream
				String s = source.getString(-1, connection.exceptions);
				byte[] bytes = LobCodec.encode(s, source.charsetInfo,
						connection.exceptions);
				input = new ByteArrayInputStream(bytes);
			} else {
				input = source.openStream(-1,
						connection.connection, connection.exceptions);
			}
			// now copy data from Stream into lob
			byte[] internalBuffer = connection.getByteWorkBuffer();
			try {
				int len;
				// Each buffer-full becomes a separate writeBytes call at the running offset; a
				// read returning 0 or -1 ends the copy, so an empty source leaves the length at 0.
				while ((len = input.read(internalBuffer)) > 0) {
					writeBytes(writeOffset, internalBuffer, 0, len);
					writeOffset += len;
				}
			} catch (IOException ioe) {
				throw connection.exceptions.createException(ioe);
			}
			length = writeOffset - 1;
			lengthKnown = true;

		} else if (inbuf.length != 0) {
			// The array is cut into pieces of at most maxBufferSize; with 4000 and 10000 bytes,
			// writes of 4000, 4000 and 2000 go to offsets 1, 4001 and 8001. An empty array writes
			// nothing and leaves lengthKnown false.
			int chunkSize = (int) getChunkSize();
			int len = inbuf.length;
			int read = 0;
			while (len > 0) {
				chunkSize = Math.min(chunkSize, len);
				writeBytes(writeOffset, inbuf, read, chunkSize);
				read += chunkSize;
				writeOffset += chunkSize;
				len -= chunkSize;
			}
			length = writeOffset - 1;
			lengthKnown = true;
		}
	}

    /**
     * Wrap an existing LOB locator.
     * 
     * @param locator
     *            the locator of the LOB
     * @param connection
     *            the OracleImplConnection the LOB belongs to
     * @param create
     *            whether the LOB is temporary
     */
	public OracleBinaryLob(LobLocator locator, OracleImplConnection connection,
			boolean create) {
		super(connection.exceptions);
		// No request is sent here; the length is fetched later by getLength when first needed.
		temporary = create;
		lengthKnown = false;
		tempOpen = false;
		this.connection = connection;
		this.locator = locator;
	}

	@Override
	public long getChunkSize() {
		// The constructor also uses this value to size the pieces it writes from a byte array.
		return connection.maxBufferSize;
	}

	@Override
	public boolean isStreamable() {
		return true;
	}

	public boolean isTemporary() {
		return temporary;
	}

	@Override
	public boolean isRandomAccess() {
		return true;
	}

	@Override
	public long findPattern(byte[] buf, long offset) throws SQLException {
		// Search with dbms_lob.instr(), binding the locator and the pattern
		long pos = 0;
		// The raw locator bytes are bound as the LOB argument, and the function returns a 1-based
		// position, or 0 when there is no match.
		try (CallableStatement stmt = connection.connection
					.prepareCall("{?=call dbms_lob.instr(?, ?, ?, ?)}")) { //$NON-NLS-1$
			stmt.registerOutParameter(1, java.sql.Types.INTEGER);
			stmt.setObject(2, locator.getData(), 54321);
			// the search pattern is cut to 4096 bytes
			byte[] pattern;
			if (buf.length <= 4096) {
				pattern = buf;
			} else {
				pattern = new byte[4096];
				// Patterns longer than 4096 bytes are cut to their first 4096 bytes before
				// binding.
				System.arraycopy(buf, 0, pattern, 0, 4096);
			}
			stmt.setBytes(3, pattern);
			// Oracle char pos 1-based
			stmt.setInt(4, (int) offset);
			// Asks dbms_lob.instr for the first occurrence at or after the start offset.
			stmt.setInt(5, 1);
			stmt.execute();
			pos = stmt.getLong(1);
		} catch (Exception e) {
			// Every failure, including SQLException from the statement itself, is passed through
			// the connection's exception factory.
			throw connection.exceptions.createException(e);
		}
		// translate 0 (not found) to -1
		return (pos == 0) ? -1 : pos;
	}

	@Override
	public long getLength() throws SQLException {
		// Checks run in order: inline data in the locator answers with no round trip, then the
		// cached length, and only then a server request.
		if (locator.getDataLength() > 0) {
			return locator.getDataLength();
		}
		if (lengthKnown) {
			return length;
		}
		RequestHandler rh = connection.transport;

		ExecuteRequest lobOp = connection.getLobRequest();
		lobOp.init(1, connection,
				locator.getData(), locator.getLength());
		rh.sendRequest(lobOp);
		rh.flushIfPending();
		rh.readResponseHeader();
		StatusMessage response = connection.getLobResponse();
		connection.processResponseInto(lobOp, response);
		if (response.errorCode != 0) {
			String[] data = { response.errorMessage };
			throw connection.exceptions.createException(6001,
					data, response.getSqlState(), response.errorCode);
		}
		// The server's answer is read from lastValue of the reused request and cached.
		length = lobOp.lastValue;
		lengthKnown = true;
		return length;
	}

	@Override
	public void free() throws SQLException {
		// For a temporary LOB, the close request is sent only while it is open, under a lock on
		// the connection; afterwards tempOpen is cleared so a later read reopens it.
		if (temporary) {
			if (tempOpen) {
				synchronized (connection.connection) {
					RequestHandler handler = connection.transport;
					ExecuteRequest lobOp = connection.getLobRequest();
					lobOp.init(512, connection,
							locator.getData(), locator.getLength());
					handler.sendRequest(lobOp);
					handler.flushIfPending();
					handler.readResponseHeader();
					StatusMessage response = connection.getLobResponse();
					connection.processResponseInto(lobOp, response);
					if (response.errorCode != 0) {
						String[] data = { response.errorMessage };
						throw connection.exceptions.createException(
								6001, data, response
										.getSqlState(), response.errorCode);
					}
					locator.setData(lobOp.data);
					tempOpen = false;
				}
			}
		} else {
			// A non-temporary LOB only hands the locator's decoder back to the connection, if
			// there is one.
			if (null != locator.decoder) {
				synchronized (connection.connection) {
					connection.releaseTemporary(locator.decoder);
				}
			}
		}
	}

	@Override
	public int readRange(byte[] buf, int off, long offset, int len)
			throws SQLException {
		// Inline data is copied straight from the locator at its data offset plus offset; with
		// data offset 40 and offset 5 the copy starts at index 45, and arraycopy throws if the
		// range runs past the array.
		if (locator.getDataLength() > 0) {
			System
					.arraycopy(locator.getData(), (int) (locator
							.getDataOffset() + offset), buf, off, len);
			return len;
		}
		ExecuteRequest lobOp = connection.getLobRequest();
		lobOp.init(2, connection, locator.getData(),
				locator.getLength());
		int bytesRead = 0;
		// A temporary LOB is opened once before its first read; the open reuses the request, so
		// the read is set up again after it.
		if (temporary) {
			ensureTempOpen();
			lobOp.init(2, connection, locator.getData(), locator.getLength());
		}
		RequestHandler rh = connection.transport;
		lobOp.describe = true;
		// lastValue carries the requested byte count and offset the start position.
		lobOp.lastValue = len;
		lobOp.offset = offset;
		rh.sendRequest(lobOp);
		rh.flushIfPending();
		rh.readResponseHeader();
		StatusMessage response = connection.getLobResponse();
		int opcode = connection.processResponseInto(lobOp, response);
		if (response.errorCode != 0) {
			String[] data = { response.errorMessage };
			throw connection.exceptions.createException(6001,
					data, response.getSqlState(), response.errorCode);
		}

		// Data is read only when the response opcode is 14; any other opcode returns 0 bytes read.
		if (opcode == 14) {
			try {
				// With the current packet used up, data arrives as chunks: header byte 1 equals 3
				// on the last chunk, and bytes 4 and 5 hold a big-endian length. Otherwise the
				// reader's chunked read fills the buffer.
				if (rh.reader.remaining == 0) {
					boolean eot = false;
					// read the chunks one by one until the last one
					while (!eot) {
						rh.reader.skipByte();
						eot = rh.reader.readByte() == 3;
						rh.reader.skipBytes(2);
						short chunkLen = rh.reader.readBigEndianShort();

						// skip the rest of the chunk header
						rh.reader.skipBytes(rh.reader.remaining);
						rh.reader.readBytes(buf, off + bytesRead, chunkLen);
						bytesRead += chunkLen;
					}
					// Marks the packet consumed before the trailing status is read.
					rh.reader.remaining = 0;
				} else {
					bytesRead = rh.reader.readChunkedBytesAt(buf, off, len);
				}
			} catch (NetException e) {
				throw super.errorMapper.createException(e);
			}
		}
		// read the final response
		connection.processResponseInto(lobOp, response);
		if (response.errorCode != 0) {
			String[] data = { response.errorMessage };
			throw connection.exceptions.createException(6001,
					data, response.getSqlState(), response.errorCode);
		}

		return bytesRead;
	}

	@Override
	public void truncate(long newSize) throws SQLException {
		if (temporary) {
			throw connection.exceptions
					.createException(7008, "S1000"); //$NON-NLS-1$
		}
		RequestHandler handler = connection.transport;
		ExecuteRequest lobOp = connection.getLobRequest();
		lobOp.init(32, connection, locator.getData(),
				locator.getLength());
		lobOp.describe = true;
		// The new size goes in lastValue; on success the returned locator replaces the old one.
		lobOp.lastValue = newSize;
		handler.sendRequest(lobOp);
		handler.flushIfPending();
		handler.readResponseHeader();
		StatusMessage response = connection.getLobResponse();
		connection.processResponseInto(lobOp, response);
		if (response.errorCode != 0) {
			String[] data = { response.errorMessage };
			throw connection.exceptions.createException(6001,
					data, response.getSqlState(), response.errorCode);
		}
		locator.setData(lobOp.data);
		lengthKnown = false;
	}

	@Override
	public int writeBytes(long offset, byte[] buf, int off, int len)
			throws SQLException {
		if (temporary) {
			throw connection.exceptions
					.createException(7008, "S1000"); //$NON-NLS-1$
		}
		RequestHandler handler = connection.transport;
		ExecuteRequest lobOp = connection.getLobRequest();
		lobOp.init(64, connection, locator.getData(),
				locator.getLength());
		// offset is the start position and lastValue the byte count; whatever lastValue holds
		// after the response is returned as the count written.
		lobOp.offset = offset;
		lobOp.describe = true;
		lobOp.lastValue = len;
		handler.sendRequest(lobOp);

		// One pool per LOB is reused; reset returns the previous call's bind values first.
		if (bindPool == null) {
			bindPool = new BindValuePool();
		} else {
			bindPool.reset();
		}
		// Packet mode with a chunked locator streams the bytes directly after the request;
		// otherwise they go as one bind value in a row-data message.
		if (connection.packetMode && locator.isChunked()) {
			try {
				// write the stream opcode and flush
				handler.writer.writeByte((byte) 0x0e);
				handler.flushIfPending();
				// The 72-byte header is built once per connection and patched for each piece.
				if (connection.extraPacket == null) {
					connection.extraPacket = new byte[72];
					connection.extraPacket[1] = 72;
					connection.extraPacket[4] = 0x0f;

				}
				// Pieces hold at most 8060 bytes, and byte 11 is 2 when more data remains and 3 on
				// the last piece; 20000 bytes go as 8060, 8060 and 3880, marked 2, 2, 3.
				int maxChunk = 8060;
				int idx = 0;
				int out;
				while (idx < len) {
					if (len - idx > maxChunk) {
						out = maxChunk;
						connection.extraPacket[11] = 2;
					} else {
						out = len - idx;
						connection.extraPacket[11] = 3;
					}
					// chunk length, high and low byte
					connection.extraPacket[14] = connection.extraPacket[20] = (byte) (out >> 8);
					connection.extraPacket[15] = connection.extraPacket[21] = (byte) out;
					handler.writer.out.write(connection.extraPacket, 0,
							connection.extraPacket.length);
					handler.writer.out.write(buf, off + idx, out);
					idx += out;
				}
			} catch (Exception e) {
				throw connection.exceptions.createException(e);
			}
		} else {
			// send the data as a bind row
			BindValue bind = bindPool.acquire();
			// The bind value points at the caller's array, offset and length directly, so buf must
			// stay unchanged until the response is read.
			bind.configure(23, 0, 0, 0, 0, 0, null,
					connection.charSet);
			bind.buffer = buf;
			bind.offset = off;
			bind.length = len;
			bind.flags = 32;
			RowDataMessage rowData = connection
					.getCursorState(14);
			rowData.setRowData(bindPool);
			handler.sendRequest(rowData);
			handler.flushIfPending();
		}
		// Both paths end by reading the single response to the write request.
		handler.readResponseHeader();
		StatusMessage response = connection.getLobResponse();
		connection.processResponseInto(lobOp, response);
		if (response.errorCode != 0) {
			String[] data = { response.errorMessage };
			throw connection.exceptions.createException(6001,
					data, response.getSqlState(), response.errorCode);
		}
		locator.setData(lobOp.data);
		lengthKnown = false;

		return (int) lobOp.lastValue;
	}

	private final boolean ensureTempOpen() throws SQLException {
		// Returns false for non-temporary LOBs and true once open; a failed open throws and leaves
		// tempOpen false, so the next read tries again.
		if (!temporary) {
			return false;
		}
		if (tempOpen) {
			return true;
		}
		RequestHandler handler = connection.transport;
		ExecuteRequest lobOp = connection.getLobRequest();
		lobOp.init(256, connection, locator
				.getData(), locator.getLength());
		lobOp.describe = true;
		lobOp.lastValue = 11;
		handler.sendRequest(lobOp);
		handler.flushIfPending();
		handler.readResponseHeader();
		StatusMessage response = connection.getLobResponse();
		connection.processResponseInto(lobOp, response);
		if (response.errorCode != 0) {
			String[] data = { response.errorMessage };
			throw connection.exceptions.createException(6001,
					data, response.getSqlState(), response.errorCode);
		}
		// The open returns new locator bytes, which is why readRange sets up its read request
		// again after calling this.
		locator.setData(lobOp.data);
		tempOpen = true;
		return true;
	}

}
