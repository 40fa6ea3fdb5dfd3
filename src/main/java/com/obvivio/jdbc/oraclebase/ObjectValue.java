/*
 * Wraps a Java object as a DataValue so that it can be bound as an element or attribute of an
 * object or collection value. In this class kind drives only getSqlType; the getters look at the
 * object's runtime class instead. Types without a direct case fall back on getBigDecimal for
 * numbers and on getTimestamp for dates and times. Text that cannot be parsed is reported as 6024
 * through conversionFailed.
 */
package com.obvivio.jdbc.oraclebase;

import com.obvivio.oracleutil.CharacterConverter;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * A value built from a Java object for binding (an element or attribute of an object or
 * collection bind): the getters convert the object.
 */
public class ObjectValue extends DataValue
{
	/** The Java kind of the value (DataValue.TYPE_*). */
	public final int kind;
	/** The object; a DateTimeValue for date-time kinds built by the connection. */
	public final Object value;

	public ObjectValue(BaseConnection connection, int kind, Object value)
	{
		// The superclass gets type code 0; nullness comes only from whether value is null.
		super(connection, 0);
		this.kind = kind;
		this.value = value;
		this.isNull = value == null;
	}

	@Override
	public int getSqlType()
	{
		switch (kind)
		{
		case TYPE_NULL:
			return Types.NULL;
		case TYPE_BOOLEAN:
			return Types.BOOLEAN;
		case TYPE_BYTE:
			return Types.TINYINT;
		case TYPE_SHORT:
			return Types.SMALLINT;
		case TYPE_INT:
			return Types.INTEGER;
		case TYPE_LONG:
			return Types.BIGINT;
		case TYPE_FLOAT:
			return Types.REAL;
		case TYPE_DOUBLE:
			return Types.DOUBLE;
		case TYPE_BIGDECIMAL:
			return Types.DECIMAL;
		case TYPE_BYTES:
			return Types.VARBINARY;
		case TYPE_DATE:
			return Types.DATE;
		case TYPE_TIME:
			return Types.TIME;
		case TYPE_TIMESTAMP:
			return Types.TIMESTAMP;
		// Any kind not listed above is reported as VARCHAR.
		default:
			return Types.VARCHAR;
		}
	}

	@Override
	public String getString(int maxLength, ConversionContext ctx) throws SQLException
	{
		if (isNull)
			return null;
		String s;
		// A DateTimeValue is rebuilt as a Timestamp and printed in its yyyy-mm-dd hh:mm:ss.f form;
		// toPlainString turns a BigDecimal such as 1E+3 into 1000; a Clob yields its whole
		// content.
		if (value instanceof DateTimeValue)
			s = getTimestamp(ctx).toString();
		else if (value instanceof BigDecimal)
			s = ((BigDecimal) value).toPlainString();
		else if (value instanceof java.sql.Clob)
			s = ((java.sql.Clob) value).length() == 0 ? "" // getSubString(1, 0) may refuse position 1 of an empty Clob
				: ((java.sql.Clob) value).getSubString(1, (int) ((java.sql.Clob) value).length());
		else
			s = value.toString();
		// -1 becomes Integer.MAX_VALUE, and the > 0 test makes 0 mean no limit as well.
		maxLength &= 0x7FFFFFFF;
		return maxLength > 0 && s.length() > maxLength ? s.substring(0, maxLength) : s;
	}

	@Override
	public BigDecimal getBigDecimal(ConversionContext ctx) throws SQLException
	{
		if (isNull)
			return null;
		if (value instanceof BigDecimal)
			return (BigDecimal) value;
		if (value instanceof BigInteger)
			return new BigDecimal((BigInteger) value);
		if (value instanceof Boolean)
			return ((Boolean) value).booleanValue() ? BigDecimal.ONE : BigDecimal.ZERO;
		// new BigDecimal(double) keeps the exact binary value, so 0.1 gives
		// 0.1000000000000000055511151231257827021181583404541015625.
		if (value instanceof Float || value instanceof Double)
			return new BigDecimal(((Number) value).doubleValue());
		if (value instanceof Number)
			return BigDecimal.valueOf(((Number) value).longValue());
		if (value instanceof String)
		{
			try
			{
				// Surrounding blanks are trimmed, so " 12.5 " parses as 12.5.
				return new BigDecimal(((String) value).trim());
			}
			catch (NumberFormatException e)
			{
				throw conversionFailed(ctx);
			}
		}
		throw unsupported("BigDecimal", ctx);
	}

	@Override
	public Number getNumber(ConversionContext ctx) throws SQLException
	{
		// The object itself is returned, so an Integer stays an Integer; everything else, null
		// included, goes through getBigDecimal.
		if (!isNull && value instanceof Number)
			return (Number) value;
		return getBigDecimal(ctx);
	}

	@Override
	public boolean getBoolean(ConversionContext ctx) throws SQLException
	{
		if (isNull)
			return false;
		if (value instanceof Boolean)
			return ((Boolean) value).booleanValue();
		if (value instanceof String)
		{
			String s = ((String) value).trim();
			// Only true and false (in any case) and 1 and 0 are accepted; text such as yes fails.
			if (s.equalsIgnoreCase("true") || s.equals("1"))
				return true;
			if (s.equalsIgnoreCase("false") || s.equals("0"))
				return false;
			throw conversionFailed(ctx);
		}
		// Other values count as true when non-zero: 0.0 is false, 2 is true.
		return getBigDecimal(ctx).signum() != 0;
	}

	@Override
	public byte getByte(ConversionContext ctx) throws SQLException
	{
		// Narrowing without a range check keeps only the low bits: 300 becomes 44.
		return (byte) getLong(ctx);
	}

	@Override
	public short getShort(ConversionContext ctx) throws SQLException
	{
		return (short) getLong(ctx);
	}

	@Override
	public int getInt(ConversionContext ctx) throws SQLException
	{
		return (int) getLong(ctx);
	}

	@Override
	public long getLong(ConversionContext ctx) throws SQLException
	{
		if (isNull)
			return 0;
		// Primitive wrappers truncate through longValue (2.9 gives 2); BigDecimal, BigInteger and
		// strings take the getBigDecimal path.
		if (value instanceof Number && !(value instanceof BigDecimal) && !(value instanceof BigInteger))
			return ((Number) value).longValue();
		return getBigDecimal(ctx).longValue();
	}

	@Override
	public float getFloat(ConversionContext ctx) throws SQLException
	{
		return (float) getDouble(ctx);
	}

	@Override
	public double getDouble(ConversionContext ctx) throws SQLException
	{
		if (isNull)
			return 0;
		// Every Number, BigDecimal included, converts through doubleValue; text is parsed by
		// getBigDecimal first.
		if (value instanceof Number)
			return ((Number) value).doubleValue();
		return getBigDecimal(ctx).doubleValue();
	}

	@Override
	public byte[] getBytes(int maxLength, CharacterConverter conv, ConversionContext ctx) throws SQLException
	{
		if (isNull)
			return null;
		byte[] b;
		// A byte[] is returned as the same array when it fits; values other than byte[] and Blob
		// are rendered as text by getString and encoded with conv.
		if (value instanceof byte[])
			b = (byte[]) value;
		else if (value instanceof java.sql.Blob)
			b = ((java.sql.Blob) value).length() == 0 ? new byte[0] // as getSubString above
				: ((java.sql.Blob) value).getBytes(1, (int) ((java.sql.Blob) value).length());
		else
			b = encodeString(getString(-1, ctx), conv, ctx);
		maxLength &= 0x7FFFFFFF;
		// 0 and -1 mean no limit; longer content is cut to its first maxLength bytes.
		if (maxLength > 0 && b.length > maxLength)
		{
			byte[] cut = new byte[maxLength];
			System.arraycopy(b, 0, cut, 0, maxLength);
			return cut;
		}
		return b;
	}

	@Override
	public Date getDate(int maxLength, ConversionContext ctx) throws SQLException
	{
		if (isNull)
			return null;
		if (value instanceof Date)
			return (Date) value;
		// Anything else, a Time included, passes through getTimestamp and keeps its milliseconds.
		return new Date(getTimestamp(ctx).getTime());
	}

	@Override
	public Time getTime(int maxLength, ConversionContext ctx) throws SQLException
	{
		if (isNull)
			return null;
		if (value instanceof Time)
			return (Time) value;
		return new Time(getTimestamp(ctx).getTime());
	}

	@Override
	public Timestamp getTimestamp(ConversionContext ctx) throws SQLException
	{
		if (isNull)
			return null;
		// Timestamp is tested before java.util.Date because it is a subclass, and the
		// java.util.Date branch would drop the nanoseconds.
		if (value instanceof Timestamp)
			return (Timestamp) value;
		if (value instanceof DateTimeValue)
		{
			DateTimeValue v = (DateTimeValue) value;
			java.util.Calendar cal = java.util.Calendar.getInstance();
			// The fields are read in the default time zone. clear() zeroes the milliseconds and
			// any fields left from the current time. ERA is set after the other fields, so year 44
			// with era 0 lands before year 1. The nanos are restored afterwards.
			cal.clear();
			cal.set(v.getYear(), v.getMonth(), v.getDay(), v.getHour(), v.getMinute(), v.getSecond());
			cal.set(java.util.Calendar.ERA, v.getEra());
			Timestamp ts = new Timestamp(cal.getTimeInMillis());
			ts.setNanos(v.getNanos());
			return ts;
		}
		if (value instanceof java.util.Date)
			return new Timestamp(((java.util.Date) value).getTime());
		if (value instanceof String)
		{
			try
			{
				// Timestamp.valueOf needs yyyy-[m]m-[d]d hh:mm:ss[.f...], so text without a time
				// part fails with 6024.
				return Timestamp.valueOf(((String) value).trim());
			}
			catch (IllegalArgumentException e)
			{
				throw conversionFailed(ctx);
			}
		}
		throw unsupported("Timestamp", ctx);
	}

	@Override
	public DateTimeValue getDateTime(int sqlType, ConversionContext ctx) throws SQLException
	{
		if (!isNull && value instanceof DateTimeValue)
			return (DateTimeValue) value;
		return super.getDateTime(sqlType, ctx);
	}

	/** A Reader as it is; an InputStream (an ASCII stream) read as ASCII characters. */
	@Override
	public Reader getCharacterStream(int maxLength, BaseConnection conn, ConversionContext ctx, boolean crlfConversion)
		throws SQLException
	{
		// Readers and streams are returned as they are: maxLength and crlfConversion are not
		// applied, and bytes above 127 decode to the replacement character.
		if (value instanceof Reader)
			return (Reader) value;
		if (value instanceof InputStream)
			return new InputStreamReader((InputStream) value, StandardCharsets.US_ASCII);
		return super.getCharacterStream(maxLength, conn, ctx, crlfConversion);
	}

	@Override
	public InputStream getBinaryStream(int maxLength, BaseConnection conn, ConversionContext ctx, boolean flag)
		throws SQLException
	{
		// An InputStream is handed over unread, ignoring maxLength.
		if (value instanceof InputStream)
			return (InputStream) value;
		return super.getBinaryStream(maxLength, conn, ctx, flag);
	}

	private SQLException conversionFailed(ConversionContext ctx)
	{
		// When the caller passes no context, the value's own conversion context is used.
		if (ctx == null)
			ctx = getConversionContext();
		return ctx.createException(6024);
	}
}
