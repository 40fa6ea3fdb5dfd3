package com.obvivio.jdbc.oracle;

/**
 * BINARY_FLOAT and BINARY_DOUBLE bytes: the IEEE 754 value big-endian, with the sign bit set for
 * positive values and every bit inverted for negative ones, so the bytes sort like the numbers.
 */
public final class BinaryNumberCodec
{
	private static String footprint = "$Revision: #1 $";

	private BinaryNumberCodec()
	{
	}

	/** Decodes four bytes. */
	public static float toFloat(byte[] b)
	{
		int bits = ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
		bits = (bits & 0x80000000) != 0 ? bits & 0x7FFFFFFF : ~bits;
		return Float.intBitsToFloat(bits);
	}

	/** Decodes eight bytes. */
	public static double toDouble(byte[] b)
	{
		long bits = 0;
		for (int i = 0; i < 8; i++)
			bits = (bits << 8) | (b[i] & 0xFF);
		bits = (bits & 0x8000000000000000L) != 0 ? bits & 0x7FFFFFFFFFFFFFFFL : ~bits;
		return Double.longBitsToDouble(bits);
	}

	/** Writes four bytes at offset; returns 4. */
	public static int fromFloat(float value, byte[] b, int offset)
	{
		int bits = Float.floatToIntBits(value);
		bits = bits >= 0 ? bits | 0x80000000 : ~bits;
		for (int i = 3; i >= 0; i--)
		{
			b[offset + i] = (byte) bits;
			bits >>>= 8;
		}
		return 4;
	}

	/** Writes eight bytes at offset; returns 8. */
	public static int fromDouble(double value, byte[] b, int offset)
	{
		long bits = Double.doubleToLongBits(value);
		bits = bits >= 0 ? bits | 0x8000000000000000L : ~bits;
		for (int i = 7; i >= 0; i--)
		{
			b[offset + i] = (byte) bits;
			bits >>>= 8;
		}
		return 8;
	}
}
