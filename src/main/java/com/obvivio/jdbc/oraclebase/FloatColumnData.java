/*
 * Holds a BINARY_FLOAT value in the public field value, sent and read as its 4-byte IEEE bit
 * pattern, and converts it for the JDBC getters. Each override lets the superclass handle the null
 * flag first and then acts on isNull; whole-number getters go through checkedWhole.
 */
package com.obvivio.jdbc.oraclebase;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * A BINARY_FLOAT value held as a Java float (value; 0 when null).
 */
public class FloatColumnData extends DataValue
{
	private static String footprint = "$Revision: #1 $";

	public float value;

	public FloatColumnData(BaseConnection connection, int typeCode)
	{
		super(connection, typeCode);
	}

	@Override
	public void copyFrom(DataValue source) throws SQLException
	{
		super.copyFrom(source);
		// The cast fails with ClassCastException unless source is a FloatColumnData.
		value = ((FloatColumnData) source).value;
	}

	@Override
	public void writeTo(PacketWriter writer) throws SQLException
	{
		super.writeTo(writer);
		if (!isNull)
			writer.writeInt(Float.floatToIntBits(value));
	}

	@Override
	public void readFrom(ColumnMeta reader) throws SQLException
	{
		super.readFrom(reader);
		// The int is read only for a non-null value, matching writeTo, which writes none for a
		// null.
		value = isNull ? 0.0F : Float.intBitsToFloat(reader.readInt());
	}

	/** Fails with 6024 when the value (NaN, infinite or too large) does not fit the range. */
	private long checkedWhole(double min, double max, ConversionContext ctx) throws SQLException
	{
		// The float widens to double for the comparison, and NaN needs its own test since it fails
		// every comparison. The cast to long drops any fraction: -3.7 gives -3.
		if (Float.isNaN(value) || value < min || value > max)
			throw ctx.createException(6024);
		return (long) value;
	}

	@Override
	public String getString(int maxLength, ConversionContext ctx) throws SQLException
	{
		if (isNull)
			return null;
		// -1 becomes Integer.MAX_VALUE here, so the whole text is returned.
		maxLength &= 0x7FFFFFFF;
		String s = Float.toString(value);
		return maxLength < s.length() ? s.substring(0, maxLength) : s;
	}

	@Override
	public BigDecimal getBigDecimal(ConversionContext ctx) throws SQLException
	{
		if (isNull)
			return null;
		if (Float.isNaN(value) || Float.isInfinite(value))
			throw ctx.createException(6024);
		// Float.toString keeps 0.1f as 0.1; widening to double first would give
		// 0.10000000149011612.
		return new BigDecimal(Float.toString(value));
	}

	@Override
	public Number getNumber(ConversionContext ctx) throws SQLException
	{
		return isNull ? null : Float.valueOf(value);
	}

	@Override
	public boolean getBoolean(ConversionContext ctx) throws SQLException
	{
		return !isNull && value != 0.0F;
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
		return isNull ? 0.0F : value;
	}

	@Override
	public double getDouble(ConversionContext ctx) throws SQLException
	{
		// Widening is exact but shows the binary value: 0.1f reads back as 0.10000000149011612.
		return isNull ? 0.0D : value;
	}
}
