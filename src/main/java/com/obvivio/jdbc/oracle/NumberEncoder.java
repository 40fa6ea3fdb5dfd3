package com.obvivio.jdbc.oracle;

import com.obvivio.jdbc.oraclebase.ConversionContext;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.sql.SQLException;

/**
 * Oracle NUMBER bytes: an exponent byte (0x80 | (E + 65) for positive values, its complement for
 * negative ones) then base-100 mantissa digits (d + 1 for positive, 101 - d for negative, followed
 * by a 102 terminator when fewer than 20 digits); zero is the single byte 0x80. The value is
 * 0.d1 d2 ... times 100^(E + 1).
 */
public final class NumberEncoder
{
	private static String footprint = "$Revision: #1 $";

	/** Most base-100 digits a NUMBER holds. */
	static final int MAX_DIGITS = 20;
	private static final MathContext PRECISION = new MathContext(38);
	private static final BigInteger HUNDRED = BigInteger.valueOf(100);

	private NumberEncoder()
	{
	}

	/** Writes 1 for true and 0 for false; returns the byte count. */
	public static int encode(byte[] buf, int offset, boolean value)
	{
		if (!value)
		{
			buf[offset] = (byte) 0x80;
			return 1;
		}
		buf[offset] = (byte) 0xC1;
		buf[offset + 1] = 2;
		return 2;
	}

	/** Parses text (trimmed) as a number; failures are error 6024. */
	public static int encode(byte[] buf, int offset, String value, OracleImplConnection conn,
		ConversionContext ctx) throws SQLException
	{
		BigDecimal d;
		try
		{
			d = new BigDecimal(value.trim());
		}
		catch (NumberFormatException e)
		{
			throw ctx.createException(6024);
		}
		return encode(buf, offset, d, ctx);
	}

	/**
	 * Any Java number. conn is the connection the value is bound through (unused by the
	 * encoding); NaN fails with 6024, infinities get the NUMBER infinity bytes.
	 */
	public static int encode(byte[] buf, int offset, Number value, OracleImplConnection conn,
		ConversionContext ctx) throws SQLException
	{
		BigDecimal d;
		if (value instanceof BigDecimal)
			d = (BigDecimal) value;
		else if (value instanceof BigInteger)
			d = new BigDecimal((BigInteger) value);
		else if (value instanceof Double || value instanceof Float)
		{
			double v = value.doubleValue();
			if (Double.isNaN(v))
				throw ctx.createException(6024);
			if (Double.isInfinite(v))
				return encodeInfinity(buf, offset, v > 0);
			d = value instanceof Float ? new BigDecimal(value.toString()) : BigDecimal.valueOf(v);
		}
		else
			d = BigDecimal.valueOf(value.longValue());
		return encode(buf, offset, d, ctx);
	}

	/** Positive infinity is FF 65, negative infinity the single byte 00. */
	static int encodeInfinity(byte[] buf, int offset, boolean positive)
	{
		if (positive)
		{
			buf[offset] = (byte) 0xFF;
			buf[offset + 1] = 101;
			return 2;
		}
		buf[offset] = 0;
		return 1;
	}

	/**
	 * Rounds to 38 significant digits and writes the bytes (at most 21); values below 1E-130 are
	 * written as zero, values of 1E126 and above fail with 6024.
	 */
	public static int encode(byte[] buf, int offset, BigDecimal value, ConversionContext ctx)
		throws SQLException
	{
		if (value.signum() == 0)
		{
			buf[offset] = (byte) 0x80;
			return 1;
		}
		boolean negative = value.signum() < 0;
		BigDecimal abs = value.abs().round(PRECISION).stripTrailingZeros();
		String digits = abs.unscaledValue().toString();
		// Digits before the decimal point; pairs must line up with the point.
		int point = digits.length() - abs.scale();
		if ((point & 1) != 0)
		{
			digits = "0" + digits;
			point++;
		}
		if ((digits.length() & 1) != 0)
			digits = digits + "0";
		int exponent = point / 2 - 1;
		if (exponent < -65)
		{
			buf[offset] = (byte) 0x80;
			return 1;
		}
		if (exponent > 62)
			throw ctx.createException(6024);
		int count = digits.length() / 2;
		int pos = offset;
		buf[pos++] = (byte) (negative ? 62 - exponent : 193 + exponent);
		for (int i = 0; i < count; i++)
		{
			int d = (digits.charAt(2 * i) - '0') * 10 + (digits.charAt(2 * i + 1) - '0');
			buf[pos++] = (byte) (negative ? 101 - d : d + 1);
		}
		if (negative && count < MAX_DIGITS)
			buf[pos++] = 102;
		return pos - offset;
	}

	/**
	 * Decodes length NUMBER bytes at offset; null for the infinities (they have no BigDecimal).
	 */
	public static BigDecimal toBigDecimal(byte[] buf, int offset, int length)
	{
		int first = buf[offset] & 0xFF;
		if (length == 1 && first == 0x80)
			return BigDecimal.ZERO;
		if (isInfinity(buf, offset, length))
			return null;
		boolean negative = (first & 0x80) == 0;
		int exponent = negative ? 62 - first : first - 193;
		int end = offset + length;
		if (negative && (buf[end - 1] & 0xFF) == 102)
			end--;
		BigInteger mantissa = BigInteger.ZERO;
		int count = 0;
		for (int i = offset + 1; i < end; i++)
		{
			int b = buf[i] & 0xFF;
			int d = negative ? 101 - b : b - 1;
			mantissa = mantissa.multiply(HUNDRED).add(BigInteger.valueOf(d));
			count++;
		}
		// value = mantissa * 100^(exponent + 1 - count)
		BigDecimal result = new BigDecimal(mantissa, -2 * (exponent + 1 - count));
		// A fraction ends in a whole base-100 digit, so 1.5 comes as 1.50: the zero is dropped.
		if (result.scale() > 0)
			result = result.stripTrailingZeros();
		// A whole number gets scale 0, so 100 does not read as 1E+2.
		if (result.scale() < 0)
			result = result.setScale(0);
		if (negative)
			result = result.negate();
		return result;
	}

	/** True for the bytes of +infinity (FF 65) or -infinity (00, or 00 66). */
	public static boolean isInfinity(byte[] buf, int offset, int length)
	{
		int first = buf[offset] & 0xFF;
		if (first == 0xFF && length == 2 && buf[offset + 1] == 101)
			return true;
		return first == 0 && (length == 1 || (length == 2 && buf[offset + 1] == 102));
	}

	/** The NUMBER as a double; the infinity bytes give the double infinities. */
	public static double toDouble(byte[] buf, int offset, int length)
	{
		BigDecimal d = toBigDecimal(buf, offset, length);
		if (d == null)
			return (buf[offset] & 0xFF) == 0xFF ? Double.POSITIVE_INFINITY : Double.NEGATIVE_INFINITY;
		return d.doubleValue();
	}
}
