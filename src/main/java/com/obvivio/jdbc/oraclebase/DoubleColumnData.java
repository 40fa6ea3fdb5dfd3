/*
 * Holds a BINARY_DOUBLE value in the public field value, moves it to and from the wire as its
 * 8-byte IEEE bit pattern, and converts it on demand for the JDBC getters. Each override lets the
 * superclass handle its part first, then acts on isNull as it stands after that call. Whole-number
 * getters share checkedWhole for the range check and truncation.
 */
package com.obvivio.jdbc.oraclebase;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * A BINARY_DOUBLE value held as a Java double (value; 0 when null).
 */
public class DoubleColumnData extends DataValue
{
	private static String footprint = "$Revision: #1 $";

	public double value;

	public DoubleColumnData(BaseConnection connection, int typeCode)
	{
		super(connection, typeCode);
	}

	@Override
	public void copyFrom(DataValue source) throws SQLException
	{
		super.copyFrom(source);
		// source must be a DoubleColumnData, or the cast throws ClassCastException.
		value = ((DoubleColumnData) source).value;
	}

	@Override
	public void writeTo(PacketWriter writer) throws SQLException
	{
		super.writeTo(writer);
		// Nothing follows the superclass's part for a null; readFrom reads the long only when not
		// null, so the two sides must agree.
		if (!isNull)
			writer.writeLong(Double.doubleToLongBits(value));
	}

	@Override
	public void readFrom(ColumnMeta reader) throws SQLException
	{
		super.readFrom(reader);
		value = isNull ? 0.0D : Double.longBitsToDouble(reader.readLong());
	}

	/** Fails with 6024 when the value (NaN, infinite or too large) does not fit the range. */
	private long checkedWhole(double min, double max, ConversionContext ctx) throws SQLException
	{
		// NaN is tested on its own because every comparison with NaN is false; infinities fail the
		// bounds. A fraction past a bound also fails (127.5 for a byte), while 126.9 passes and
		// truncates to 126.
		if (Double.isNaN(value) || value < min || value > max)
			throw ctx.createException(6024);
		return (long) value;
	}

	@Override
	public String getString(int maxLength, ConversionContext ctx) throws SQLException
	{
		if (isNull)
			return null;
		// Clearing the sign bit turns -1 into Integer.MAX_VALUE, meaning the whole text; 0 gives
		// an empty string.
		maxLength &= 0x7FFFFFFF;
		String s = Double.toString(value);
		return maxLength < s.length() ? s.substring(0, maxLength) : s;
	}

	@Override
	public BigDecimal getBigDecimal(ConversionContext ctx) throws SQLException
	{
		if (isNull)
			return null;
		if (Double.isNaN(value) || Double.isInfinite(value))
			throw ctx.createException(6024);
		// Going through the shortest decimal text turns 0.1 into 0.1, not its exact binary
		// expansion.
		return new BigDecimal(Double.toString(value));
	}

	@Override
	public Number getNumber(ConversionContext ctx) throws SQLException
	{
		return isNull ? null : Double.valueOf(value);
	}

	@Override
	public boolean getBoolean(ConversionContext ctx) throws SQLException
	{
		// NaN counts as true; -0.0 equals 0.0 and so counts as false.
		return !isNull && value != 0.0D;
	}

	@Override
	public byte getByte(ConversionContext ctx) throws SQLException
	{
		return isNull ? 0 : (byte) checkedWhole(Byte.MIN_VALUE, Byte.MAX_VALUE, ctx);
	}

	@Override
	public short getShort(ConversionContext ctx) throws SQLException
	{
		return isNull ? 0 : (short) checkedWhole(Short.MIN_VALUE, Short.MAX_VALUE, ctx);
	}

	@Override
	public int getInt(ConversionContext ctx) throws SQLException
	{
		return isNull ? 0 : (int) checkedWhole(Integer.MIN_VALUE, Integer.MAX_VALUE, ctx);
	}

	@Override
	public long getLong(ConversionContext ctx) throws SQLException
	{
		return isNull ? 0L : checkedWhole(Long.MIN_VALUE, Long.MAX_VALUE, ctx);
	}

	@Override
	public float getFloat(ConversionContext ctx) throws SQLException
	{
		return isNull ? 0.0F : (float) value;
	}

	@Override
	public double getDouble(ConversionContext ctx) throws SQLException
	{
		return isNull ? 0.0D : value;
	}
}
