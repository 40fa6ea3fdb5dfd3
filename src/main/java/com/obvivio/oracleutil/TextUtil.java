package com.obvivio.oracleutil;

/**
 * Writes decimal numbers into char buffers for the text forms of dates, timestamps and
 * intervals.
 */
public final class TextUtil
{
	private TextUtil()
	{
	}

	/**
	 * Writes value at pos in at least width digits, with leading zeros (a negative value gets a
	 * '-' first), and returns the position after the last digit. Example: 7 in width 4 gives
	 * "0007"; 12345 in width 4 gives "12345".
	 */
	public static int appendDigits(char[] buffer, int pos, int value, int width)
	{
		long magnitude = value;
		if (magnitude < 0)
		{
			buffer[pos++] = '-';
			magnitude = -magnitude;
		}
		int digits = 1;
		for (long rest = magnitude / 10; rest > 0; rest /= 10)
			digits++;
		int count = Math.max(digits, width);
		for (int i = pos + count - 1; i >= pos; i--)
		{
			buffer[i] = (char) ('0' + magnitude % 10);
			magnitude /= 10;
		}
		return pos + count;
	}

	/** Writes value at pos in two digits (at least), e.g. 5 as "05"; returns the next position. */
	public static int appendNumber(char[] buffer, int pos, int value)
	{
		return appendDigits(buffer, pos, value, 2);
	}
}
