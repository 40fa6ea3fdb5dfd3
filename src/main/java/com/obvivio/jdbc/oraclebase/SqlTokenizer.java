package com.obvivio.jdbc.oraclebase;

/**
 * Splits SQL text into SqlTokens: whitespace, words, numbers, quoted literals (also Oracle's
 * q'[...]' form), quoted identifiers, comments and symbols. Nothing is dropped, so the token
 * texts put together give the input back; text inside quotes or comments stays in one token.
 */
public class SqlTokenizer
{
	private static final String TWO_CHAR_SYMBOLS = "<=>=<>!=^=~=:==>||"; //$NON-NLS-1$

	private String text = ""; //$NON-NLS-1$
	private int length;
	private int pos;
	private char quote;
	private char identifierQuote;

	/**
	 * Starts reading text from its beginning. quote encloses literals, identifierQuote encloses
	 * identifiers; (char)0 turns either off.
	 */
	public void reset(String text, char quote, char identifierQuote)
	{
		this.text = text == null ? "" : text; //$NON-NLS-1$
		this.length = this.text.length();
		this.pos = 0;
		this.quote = quote;
		this.identifierQuote = identifierQuote;
	}

	/** The next token; at the end of the text an END token, again on every further call. */
	public SqlToken nextToken()
	{
		int start = pos;
		if (pos >= length)
			return new SqlToken(SqlToken.END, "", length); //$NON-NLS-1$
		char ch = text.charAt(pos);
		char next = pos + 1 < length ? text.charAt(pos + 1) : 0;
		int type;
		if (SqlCharUtil.isWhitespace(ch)) {
			while (pos < length && SqlCharUtil.isWhitespace(text.charAt(pos)))
				pos++;
			type = SqlToken.WHITESPACE;
		} else if (ch == '-' && next == '-') {
			// the line end is not part of the comment
			pos += 2;
			while (pos < length && text.charAt(pos) != '\n' && text.charAt(pos) != '\r')
				pos++;
			type = SqlToken.COMMENT;
		} else if (ch == '/' && next == '*') {
			int end = text.indexOf("*/", pos + 2); //$NON-NLS-1$
			pos = end < 0 ? length : end + 2;
			type = SqlToken.COMMENT;
		} else if (ch != 0 && ch == quote) {
			pos = skipQuoted(pos, quote);
			type = SqlToken.STRING;
		} else if (ch != 0 && ch == identifierQuote) {
			pos = skipQuoted(pos, identifierQuote);
			type = SqlToken.QUOTED_IDENTIFIER;
		} else if (SqlCharUtil.isIdentifierStart(ch)) {
			pos++;
			while (pos < length && SqlCharUtil.isIdentifierPart(text.charAt(pos)))
				pos++;
			type = SqlToken.WORD;
			int wordLength = pos - start;
			// q'<d>...<d>' and nq'<d>...<d>' are literals with a chosen delimiter
			if ((wordLength == 1 || (wordLength == 2 && (ch == 'n' || ch == 'N')))
					&& (text.charAt(pos - 1) == 'q' || text.charAt(pos - 1) == 'Q')
					&& quote != 0 && pos + 1 < length && text.charAt(pos) == quote) {
				pos = skipAlternativeQuoted(pos);
				type = SqlToken.STRING;
			}
		} else if (Character.isDigit(ch) || (ch == '.' && Character.isDigit(next))) {
			pos = skipNumber(pos);
			type = SqlToken.NUMBER;
		} else {
			pos++;
			if (next != 0 && isTwoCharSymbol(ch, next))
				pos++;
			type = SqlToken.SYMBOL;
		}
		return new SqlToken(type, text.substring(start, pos), start);
	}

	private static boolean isTwoCharSymbol(char first, char second)
	{
		for (int i = 0; i < TWO_CHAR_SYMBOLS.length(); i += 2) {
			if (TWO_CHAR_SYMBOLS.charAt(i) == first && TWO_CHAR_SYMBOLS.charAt(i + 1) == second)
				return true;
		}
		return false;
	}

	/** The offset after the quoted text that starts at from; a doubled quote stays inside. */
	private int skipQuoted(int from, char q)
	{
		int i = from + 1;
		while (i < length) {
			if (text.charAt(i) == q) {
				if (i + 1 < length && text.charAt(i + 1) == q) {
					i += 2;
					continue;
				}
				return i + 1;
			}
			i++;
		}
		// not closed: the rest of the text
		return length;
	}

	/** from is at the quote after q; the literal ends with the closing delimiter and a quote. */
	private int skipAlternativeQuoted(int from)
	{
		char open = text.charAt(from + 1);
		char close;
		switch (open) {
		case '[':
			close = ']';
			break;
		case '{':
			close = '}';
			break;
		case '(':
			close = ')';
			break;
		case '<':
			close = '>';
			break;
		default:
			close = open;
			break;
		}
		for (int i = from + 2; i + 1 < length; i++) {
			if (text.charAt(i) == close && text.charAt(i + 1) == quote)
				return i + 2;
		}
		return length;
	}

	private int skipNumber(int from)
	{
		int i = from;
		while (i < length && Character.isDigit(text.charAt(i)))
			i++;
		if (i < length && text.charAt(i) == '.' && !(i + 1 < length && text.charAt(i + 1) == '.')) {
			i++;
			while (i < length && Character.isDigit(text.charAt(i)))
				i++;
		}
		if (i + 1 < length && (text.charAt(i) == 'e' || text.charAt(i) == 'E')) {
			int j = i + 1;
			if (text.charAt(j) == '+' || text.charAt(j) == '-')
				j++;
			if (j < length && Character.isDigit(text.charAt(j))) {
				i = j;
				while (i < length && Character.isDigit(text.charAt(i)))
					i++;
			}
		}
		return i;
	}
}
