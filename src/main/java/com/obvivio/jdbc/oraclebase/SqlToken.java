package com.obvivio.jdbc.oraclebase;

/**
 * One token of SQL text as read by SqlTokenizer: its type, its text exactly as written and its
 * offset in the text. The texts of all tokens up to END add up to the whole input.
 */
public class SqlToken
{
	public static final int WHITESPACE = 0;
	/** An unquoted identifier or keyword. */
	public static final int WORD = 1;
	public static final int NUMBER = 2;
	/** A quoted literal, quotes included ('it''s', q'[...]'). */
	public static final int STRING = 3;
	/** A quoted identifier, quotes included. */
	public static final int QUOTED_IDENTIFIER = 4;
	/** A -- or a slash-star comment, markers included. */
	public static final int COMMENT = 5;
	/** End of the input; the text is empty. */
	public static final int END = 6;
	/** Punctuation or an operator: one character, or one of <= >= <> != ^= ~= := => ||. */
	public static final int SYMBOL = 7;

	public final int type;
	public final String text;
	public final int offset;

	public SqlToken(int type, String text, int offset)
	{
		this.type = type;
		this.text = text;
		this.offset = offset;
	}

	/** True for a SYMBOL token whose text is the one character ch. */
	public boolean isSymbol(char ch)
	{
		return type == SYMBOL && text.length() == 1 && text.charAt(0) == ch;
	}

	/** True for a WORD token equal to keyword, ignoring case. */
	public boolean isWord(String keyword)
	{
		return type == WORD && text.equalsIgnoreCase(keyword);
	}
}
