package com.obvivio.oracleutil;

/**
 * Access to the characters of a String as a char array slice, for writers that take
 * (char[], offset, length).
 */
public final class StringAccess
{
	private StringAccess()
	{
	}

	/** The characters of text (a copy); they start at getOffset(text). */
	public static char[] getChars(String text)
	{
		return text.toCharArray();
	}

	/**
	 * Where the characters of text start in getChars(text): getChars returns exactly the
	 * string's characters, so they start at 0.
	 */
	public static int getOffset(String text)
	{
		return 0;
	}
}
