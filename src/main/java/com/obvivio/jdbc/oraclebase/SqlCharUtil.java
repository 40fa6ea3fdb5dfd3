package com.obvivio.jdbc.oraclebase;

/**
 * Character classes of SQL text: whitespace and the characters of unquoted identifiers.
 */
public final class SqlCharUtil
{
	private SqlCharUtil()
	{
	}

	public static boolean isWhitespace(char ch)
	{
		return Character.isWhitespace(ch) || Character.isSpaceChar(ch);
	}

	/** An unquoted identifier starts with a letter. */
	public static boolean isIdentifierStart(char ch)
	{
		return Character.isLetter(ch);
	}

	/** After its first letter an unquoted identifier holds letters, digits, _, $ and #. */
	public static boolean isIdentifierPart(char ch)
	{
		return Character.isLetterOrDigit(ch) || ch == '_' || ch == '$' || ch == '#';
	}
}
