package com.obvivio.jdbc.oracle;

import com.obvivio.jdbc.oraclebase.DateTimeValue;

/**
 * Writes the fixed-size parts of DATE and TIMESTAMP values and the BINARY_FLOAT/DOUBLE bytes;
 * each method returns the number of bytes written.
 */
public final class DatumEncoder
{
	private static String footprint = "$Revision: #1 $";

	private DatumEncoder()
	{
	}

	/**
	 * The seven DATE bytes: century + 100, year of century + 100, month (1-12), day, hour + 1,
	 * minute + 1, second + 1. BC years are stored negative.
	 */
	public static int encode(DateTimeValue value, byte[] buf, int offset)
	{
		int year = value.getSignedYear();
		buf[offset] = (byte) (year / 100 + 100);
		buf[offset + 1] = (byte) (year % 100 + 100);
		buf[offset + 2] = (byte) (value.getMonth() + 1);
		buf[offset + 3] = (byte) value.getDay();
		buf[offset + 4] = (byte) (value.getHour() + 1);
		buf[offset + 5] = (byte) (value.getMinute() + 1);
		buf[offset + 6] = (byte) (value.getSecond() + 1);
		return 7;
	}

	/** Four bytes big-endian, e.g. the nanoseconds of a TIMESTAMP. */
	public static int encode(int value, byte[] buf, int offset)
	{
		buf[offset] = (byte) (value >>> 24);
		buf[offset + 1] = (byte) (value >>> 16);
		buf[offset + 2] = (byte) (value >>> 8);
		buf[offset + 3] = (byte) value;
		return 4;
	}

	/** The four BINARY_FLOAT bytes. */
	public static int encode(float value, byte[] buf, int offset)
	{
		return BinaryNumberCodec.fromFloat(value, buf, offset);
	}

	/** The eight BINARY_DOUBLE bytes. */
	public static int encode(double value, byte[] buf, int offset)
	{
		return BinaryNumberCodec.fromDouble(value, buf, offset);
	}
}
