package com.obvivio.jdbc.oracle;

import com.obvivio.jdbc.oracle.net8.BufferedPacketReader;
import com.obvivio.jdbc.oracle.net8.NetStream;
import com.obvivio.jdbc.oracle.net8.PacketReader;
import com.obvivio.jdbc.oraclebase.ColumnDescriptor;
import com.obvivio.jdbc.oraclebase.ConversionContext;
import com.obvivio.jdbc.oraclebase.RawColumnData;
import com.obvivio.oracleutil.CharacterConverter;
import com.obvivio.oracleutil.NetException;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * Base of the NUMBER column accessors: reads the NUMBER bytes (at most 22) from the network and
 * converts them; subclasses choose how getString renders the value. Cache type 8 holds the
 * BigDecimal, 10 the string.
 */
public abstract class StringBaseAccessor extends RawColumnData implements FetchTarget
{
	private static String footprint = "$Revision: #1 $";

	/** Largest NUMBER: exponent, 20 digits and the terminator. */
	static final int MAX_NUMBER_BYTES = 22;

	/** The column's converter (null: the connection's). */
	CharacterConverter charset;
	/** JDBC type the column is reported as. */
	int sqlType;
	NetOperation handler;

	protected StringBaseAccessor(int code, OracleImplConnection conn, ColumnDescriptor cd)
	{
		super(conn.connection, code, MAX_NUMBER_BYTES);
		charset = cd.getConverter(null);
		sqlType = cd.getSqlType();
	}

	protected StringBaseAccessor(StringBaseAccessor copy)
	{
		super(copy.connection, copy.typeCode, copy.data.length);
		length = copy.length;
		if (length > 0)
			System.arraycopy(copy.data, 0, data, 0, length);
		isNull = copy.isNull;
		charset = copy.charset;
		sqlType = copy.sqlType;
	}

	@Override
	public int getSqlType()
	{
		return sqlType;
	}

	public void setTarget(NetOperation handler)
	{
		this.handler = handler;
	}

	public void readValue(PacketReader reader) throws NetException, SQLException
	{
		length = reader.readChunkedBytesAt(data, 0, data.length);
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

	/**
	 * The decimal text of length NUMBER bytes at offset, without exponent ("~" and "-~" for the
	 * infinities).
	 */
	static String decode(byte[] buf, int offset, int length, OracleImplConnection conn)
	{
		BigDecimal d = NumberEncoder.toBigDecimal(buf, offset, length);
		if (d == null)
			return (buf[offset] & 0xFF) == 0xFF ? "~" : "-~";
		return d.toPlainString();
	}

	/**
	 * As decode(buf, offset, length, conn); NUMBER bytes carry no text, so the column charset does
	 * not change the result.
	 */
	static String decode(byte[] buf, int offset, int length, CharacterConverter charset,
		OracleImplConnection conn)
	{
		return decode(buf, offset, length, conn);
	}

	/** The NUMBER bytes (from offset 0) as a double. */
	static double decodeNumber(byte[] buf, int length)
	{
		return NumberEncoder.toDouble(buf, 0, length);
	}

	@Override
	public BigDecimal getBigDecimal(ConversionContext ctx) throws SQLException
	{
		if (isNull)
			return null;
		if (cacheType == TYPE_BIGDECIMAL)
			return (BigDecimal) cached;
		BigDecimal d = NumberEncoder.toBigDecimal(data, 0, length);
		if (d == null)
			throw ctx.createException(6024);
		cached = d;
		cacheType = TYPE_BIGDECIMAL;
		return d;
	}

	/** The value as a long within [min, max]; fraction digits are dropped, overflow is 6024. */
	private long whole(long min, long max, ConversionContext ctx) throws SQLException
	{
		BigDecimal d = getBigDecimal(ctx);
		if (d.compareTo(BigDecimal.valueOf(min)) < 0 || d.compareTo(BigDecimal.valueOf(max)) > 0)
			throw ctx.createException(6024);
		return d.longValue();
	}

	@Override
	public boolean getBoolean(ConversionContext ctx) throws SQLException
	{
		return !isNull && !(length == 1 && (data[0] & 0xFF) == 0x80);
	}

	@Override
	public byte getByte(ConversionContext ctx) throws SQLException
	{
		return isNull ? 0 : (byte) whole(Byte.MIN_VALUE, Byte.MAX_VALUE, ctx);
	}

	@Override
	public short getShort(ConversionContext ctx) throws SQLException
	{
		return isNull ? 0 : (short) whole(Short.MIN_VALUE, Short.MAX_VALUE, ctx);
	}

	@Override
	public int getInt(ConversionContext ctx) throws SQLException
	{
		return isNull ? 0 : (int) whole(Integer.MIN_VALUE, Integer.MAX_VALUE, ctx);
	}

	@Override
	public long getLong(ConversionContext ctx) throws SQLException
	{
		return isNull ? 0L : whole(Long.MIN_VALUE, Long.MAX_VALUE, ctx);
	}

	@Override
	public float getFloat(ConversionContext ctx) throws SQLException
	{
		return isNull ? 0.0F : (float) decodeNumber(data, length);
	}

	@Override
	public double getDouble(ConversionContext ctx) throws SQLException
	{
		return isNull ? 0.0D : decodeNumber(data, length);
	}
}
