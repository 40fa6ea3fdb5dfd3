/*
 * Holds the raw bytes of a rowid column read from the network and renders them as rowid text. The
 * read methods fill data and length, run the handler given to setTarget, treat a length of zero or
 * less as null and drop any cached text. getString builds the text once through formatText and
 * caches it until the next read, so setTarget must be called before any read or skip.
 */
package com.obvivio.jdbc.oracle;

import com.obvivio.jdbc.oracle.net8.BufferedPacketReader;
import com.obvivio.jdbc.oracle.net8.NetStream;
import com.obvivio.jdbc.oracle.net8.PacketReader;
import com.obvivio.jdbc.oraclebase.ColumnDescriptor;
import com.obvivio.jdbc.oraclebase.ConversionContext;
import com.obvivio.jdbc.oraclebase.RawColumnData;
import com.obvivio.oracleutil.NetException;

import java.sql.SQLException;
import java.util.Base64;

/**
 * UROWID (type 208) column value. The bytes are the universal rowid: a physical rowid (first byte
 * 1, then object 4, file 2, block 4 and slot 2 bytes big-endian) reads as the 18-character rowid
 * text; any other rowid reads as "*" and its bytes in base64.
 */
public class RowIdAccessor extends RawColumnData implements FetchTarget
{
	private static String footprint = "$Revision: #1 $";

	NetOperation handler;

	public RowIdAccessor(OracleImplConnection conn, ColumnDescriptor cd)
	{
		this(conn, cd, cd.getMaxLength());
	}

	public RowIdAccessor(OracleImplConnection conn, ColumnDescriptor cd, int length)
	{
		// A zero or negative maximum length still gets a one-byte buffer.
		super(conn.connection, 168, length <= 0 ? 1 : length);
	}

	public void setTarget(NetOperation handler)
	{
		this.handler = handler;
	}

	public void readValue(PacketReader reader) throws NetException, SQLException
	{
		// The one-slot array lets readChunkedBytes swap in a larger buffer; storing holder[0] back
		// keeps data on the bytes actually read.
		byte[][] holder = {data};
		length = reader.readChunkedBytes(holder);
		data = holder[0];
		handler.execute(reader);
		isNull = length <= 0;
		cached = null;
		cacheType = -1;
	}

	public void readNext(PacketReader reader) throws NetException, SQLException
	{
		readValue(reader);
	}

	public void readFrom(NetStream stream, int numBytes) throws NetException, SQLException
	{
		ensureCapacity(numBytes);
		stream.readBytes(data, 0, numBytes);
		length = numBytes;
		isNull = length <= 0;
		cached = null;
		cacheType = -1;
	}

	public void skipValue(BufferedPacketReader reader) throws NetException, SQLException
	{
		reader.skipLengthBytes();
		handler.execute(reader);
	}

	public void reset()
	{
	}

	private long unsigned(int offset, int count)
	{
		long v = 0;
		// Bytes are taken big-endian, so 0x01 then 0x02 gives 258.
		for (int i = 0; i < count; i++)
			v = (v << 8) | (data[offset + i] & 0xFF);
		return v;
	}

	String formatText()
	{
		// Thirteen bytes is one lead byte plus 4 + 2 + 4 + 2 part bytes.
		if (length == 13 && data[0] == 1)
		{
			byte[] text = new byte[18];
			RowIdValue.encodeRowId(unsigned(1, 4), unsigned(5, 2), unsigned(7, 4),
				unsigned(11, 2), text, 0);
			return new String(text, 0, 18, java.nio.charset.StandardCharsets.US_ASCII);
		}
		byte[] raw = new byte[length];
		System.arraycopy(data, 0, raw, 0, length);
		return "*" + Base64.getEncoder().withoutPadding().encodeToString(raw);
	}

	@Override
	public String getString(int maxLength, ConversionContext ctx) throws SQLException
	{
		if (isNull)
			return null;
		// Clearing the sign bit turns -1 into 0x7FFFFFFF, meaning no limit; the cache always holds
		// the full text and only the returned value is cut.
		maxLength &= 0x7FFFFFFF;
		String s;
		if (cacheType == TYPE_STRING)
			s = (String) cached;
		else
		{
			s = formatText();
			cached = s;
			cacheType = TYPE_STRING;
		}
		return maxLength < s.length() ? s.substring(0, maxLength) : s;
	}
}
