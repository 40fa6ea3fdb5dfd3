package com.obvivio.jdbc.oraclebase;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The text of one SQL statement: its JDBC escapes ({fn}, {d}, {t}, {ts}, {oj}, {call},
 * {? = call}, {escape}) translated through an OracleFunctionSyntax into the native SQL, and the
 * '?' parameters of that native SQL, in order. Quoted text, quoted identifiers and comments are
 * left alone. A translation may move, repeat or drop the parameters of an escape ({fn locate(?, ?)}
 * gives instr(?, ?, 1) with the two swapped): each placeholder of the native SQL knows the
 * parameter, as written, that it takes its value from (getParameterIndex).
 */
public class SqlStatement
{
	/** Option: leave the escapes as written (Statement.setEscapeProcessing(false)). */
	public static final int NO_ESCAPE_PROCESSING = 1;

	/** Writes the standard forms, for escapes whose level is NATIVE and when no syntax is given. */
	private static final OracleFunctionSyntax STANDARD = new OracleFunctionSyntax();

	private static final char QUOTE = '\'';
	private static final char IDENTIFIER_QUOTE = '"';
	private static final String SYNTAX_STATE = "42000"; //$NON-NLS-1$
	/** While translating, each '?' as written is followed by the comment "/*?n*" + "/", n its number. */
	private static final String MARK = "/*?"; //$NON-NLS-1$
	private static final Pattern MARKS = Pattern.compile("/\\*\\?\\d+\\*/"); //$NON-NLS-1$

	private static final String DATE = "(\\d{4}-\\d{1,2}-\\d{1,2})"; //$NON-NLS-1$
	private static final String TIME = "(\\d{1,2}:\\d{1,2}:\\d{1,2})"; //$NON-NLS-1$
	private static final Pattern DATE_PATTERN = Pattern.compile(DATE);
	private static final Pattern TIME_PATTERN = Pattern.compile(TIME);
	private static final Pattern TIMESTAMP_PATTERN = Pattern.compile(DATE + "\\s+" + TIME //$NON-NLS-1$
			+ "(?:\\.(\\d{1,9}))?"); //$NON-NLS-1$

	/** Words that end a WHERE clause, or stand where one would begin. */
	private static final String[] CLAUSE_ENDS = { "GROUP", "ORDER", "HAVING", "UNION", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		"INTERSECT", "MINUS", "CONNECT", "START", "FOR", "MODEL" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

	private final OracleFunctionSyntax syntax;
	private final ConversionContext exceptions;
	private final String nativeSql;
	private final String serverSql;
	private final int parameterCount;
	/** For each placeholder of the native SQL, the parameter (from 1) as written it takes. */
	private final int[] parameterIndexes;

	/**
	 * Translates sql at once. options: 0 or NO_ESCAPE_PROCESSING. syntax: the connection's
	 * (createFunctionSyntax()); null writes the standard forms. keyColumns: unused, the callers
	 * pass null. exceptions: the error factory.
	 */
	public SqlStatement(String sql, int options, OracleFunctionSyntax syntax, String[] keyColumns,
			ConversionContext exceptions) throws SQLException
	{
		this.exceptions = exceptions != null ? exceptions : new ConversionContext();
		if (sql == null)
			throw this.exceptions.createException(6207, SYNTAX_STATE);
		this.syntax = syntax != null ? syntax : STANDARD;
		StringBuilder marked = new StringBuilder(sql.length() + 16);
		parameterCount = markParameters(sql, marked);
		String text = (options & NO_ESCAPE_PROCESSING) != 0 ? marked.toString() : translate(marked.toString(), false);
		StringBuilder nativeText = new StringBuilder(text.length());
		StringBuilder serverText = new StringBuilder(text.length());
		List<Integer> indexes = new ArrayList<Integer>();
		SqlTokenizer tokens = new SqlTokenizer();
		tokens.reset(text, QUOTE, IDENTIFIER_QUOTE);
		for (SqlToken token = tokens.nextToken(); token.type != SqlToken.END; token = tokens.nextToken()) {
			if (!token.isSymbol('?')) {
				nativeText.append(token.text);
				serverText.append(token.text);
				continue;
			}
			// every '?' of the translation carries its mark
			String mark = tokens.nextToken().text;
			indexes.add(Integer.valueOf(mark.substring(MARK.length(), mark.length() - 2)));
			nativeText.append('?');
			serverText.append(':').append(indexes.size());
		}
		nativeSql = nativeText.toString();
		serverSql = serverText.toString();
		parameterIndexes = new int[indexes.size()];
		for (int i = 0; i < parameterIndexes.length; i++)
			parameterIndexes[i] = indexes.get(i);
	}

	/** Copies sql to out with the mark after each '?'; returns their number. */
	private static int markParameters(String sql, StringBuilder out)
	{
		SqlTokenizer tokens = new SqlTokenizer();
		tokens.reset(sql, QUOTE, IDENTIFIER_QUOTE);
		int count = 0;
		for (SqlToken token = tokens.nextToken(); token.type != SqlToken.END; token = tokens.nextToken()) {
			out.append(token.text);
			if (token.isSymbol('?'))
				out.append(MARK).append(++count).append("*/"); //$NON-NLS-1$
		}
		return count;
	}

	/** The SQL with its escapes translated; the parameters are still '?'. */
	public String getNativeSql()
	{
		return nativeSql;
	}

	/**
	 * The native SQL with its placeholders numbered for the server: the n-th '?' becomes :n. The
	 * binds go in this order, placeholder n taking the value of parameter getParameterIndex(n).
	 */
	public String getServerSql()
	{
		return serverSql;
	}

	/** The number of '?' parameters of the SQL as written (the ones the application sets). */
	public int getParameterCount()
	{
		return parameterCount;
	}

	/** The number of placeholders of the native SQL. */
	public int getPlaceholderCount()
	{
		return parameterIndexes.length;
	}

	/** The parameter as written (from 1) whose value placeholder n (from 1) of the native SQL takes. */
	public int getParameterIndex(int placeholder)
	{
		return parameterIndexes[placeholder - 1];
	}

	/** The next token that is neither whitespace nor a comment. */
	private static SqlToken nextSignificant(SqlTokenizer tokens)
	{
		SqlToken token = tokens.nextToken();
		while (token.type == SqlToken.WHITESPACE || token.type == SqlToken.COMMENT)
			token = tokens.nextToken();
		return token;
	}

	/** Join conditions from {oj} escapes at one parenthesis depth, waiting for their WHERE. */
	private static final class JoinConditions
	{
		final List<String> conditions = new ArrayList<String>();
		boolean whereOpen;
	}

	/**
	 * Copies text with each escape replaced by its translation; nested escapes are translated
	 * first. Conditions of outer joins written as markers go into the WHERE clause of the
	 * query that holds the escape (one is added if there is none).
	 */
	private String translate(String text, boolean nested) throws SQLException
	{
		SqlTokenizer tokens = new SqlTokenizer();
		tokens.reset(text, QUOTE, IDENTIFIER_QUOTE);
		StringBuilder out = new StringBuilder(text.length() + 16);
		List<JoinConditions> pending = new ArrayList<JoinConditions>();
		int depth = 0;
		for (SqlToken token = tokens.nextToken(); token.type != SqlToken.END; token = tokens.nextToken()) {
			if (token.isSymbol('{')) {
				int close = findEscapeEnd(tokens, text, token.offset);
				List<String> conditions = new ArrayList<String>();
				out.append(translateEscape(text.substring(token.offset + 1, close), nested, conditions));
				if (!conditions.isEmpty()) {
					while (pending.size() <= depth)
						pending.add(new JoinConditions());
					pending.get(depth).conditions.addAll(conditions);
				}
				continue;
			}
			if (token.isSymbol('}'))
				throw error(6203, Integer.toString(MARKS.matcher(text.substring(0, token.offset)).replaceAll("").length())); //$NON-NLS-1$
			JoinConditions atDepth = depth < pending.size() ? pending.get(depth) : null;
			if (token.isSymbol('(')) {
				depth++;
			} else if (token.isSymbol(')') || token.isSymbol(';')) {
				addConditions(out, atDepth);
				if (token.isSymbol(')') && depth > 0)
					depth--;
			} else if (token.type == SqlToken.WORD && atDepth != null && !atDepth.conditions.isEmpty()) {
				if (token.isWord("WHERE") && !atDepth.whereOpen) { //$NON-NLS-1$
					out.append(token.text).append(" ("); //$NON-NLS-1$
					atDepth.whereOpen = true;
					continue;
				}
				for (String end : CLAUSE_ENDS) {
					if (token.isWord(end)) {
						addConditions(out, atDepth);
						break;
					}
				}
			}
			out.append(token.text);
		}
		for (int d = pending.size() - 1; d >= 0; d--)
			addConditions(out, pending.get(d));
		return out.toString();
	}

	/** Ends the WHERE clause with the waiting join conditions, or adds one holding them. */
	private static void addConditions(StringBuilder out, JoinConditions pending)
	{
		if (pending == null || pending.conditions.isEmpty())
			return;
		out.append(pending.whereOpen ? ") AND " : " WHERE "); //$NON-NLS-1$ //$NON-NLS-2$
		out.append(String.join(" AND ", pending.conditions)).append(' '); //$NON-NLS-1$
		pending.conditions.clear();
		pending.whereOpen = false;
	}

	/** The offset of the '}' that closes the escape opened at open. */
	private int findEscapeEnd(SqlTokenizer tokens, String text, int open) throws SQLException
	{
		int level = 1;
		for (SqlToken token = tokens.nextToken(); token.type != SqlToken.END; token = tokens.nextToken()) {
			if (token.isSymbol('{'))
				level++;
			else if (token.isSymbol('}') && --level == 0)
				return token.offset;
		}
		throw error(6202, text.substring(open));
	}

	/** The translation of one escape; body is the text between its braces. */
	private String translateEscape(String body, boolean nested, List<String> conditions) throws SQLException
	{
		String inner = translate(body, true);
		String escape = "{" + body + "}"; //$NON-NLS-1$ //$NON-NLS-2$
		SqlTokenizer tokens = new SqlTokenizer();
		tokens.reset(inner, QUOTE, IDENTIFIER_QUOTE);
		SqlToken first = nextSignificant(tokens);
		String output = null;
		if (first.type == SqlToken.WORD) {
			String rest = inner.substring(first.offset + first.text.length());
			String keyword = first.text.toLowerCase(Locale.ENGLISH);
			if (keyword.equals("fn")) //$NON-NLS-1$
				output = functionEscape(rest, escape);
			else if (keyword.equals("d")) //$NON-NLS-1$
				output = literalEscape(OracleFunctionSyntax.DATE_LITERAL, rest, escape);
			else if (keyword.equals("t")) //$NON-NLS-1$
				output = literalEscape(OracleFunctionSyntax.TIME_LITERAL, rest, escape);
			else if (keyword.equals("ts")) //$NON-NLS-1$
				output = literalEscape(OracleFunctionSyntax.TIMESTAMP_LITERAL, rest, escape);
			else if (keyword.equals("call")) //$NON-NLS-1$
				output = callEscape(OracleFunctionSyntax.CALL, rest, escape, null);
			else if (keyword.equals("oj")) //$NON-NLS-1$
				output = outerJoinEscape(rest, nested, conditions, escape);
			else if (keyword.equals("escape")) //$NON-NLS-1$
				output = likeEscape(rest, escape);
			else
				throw error(6201, escape);
		} else if (first.isSymbol('?')) {
			String mark = tokens.nextToken().text;
			SqlToken equals = nextSignificant(tokens);
			SqlToken call = nextSignificant(tokens);
			if (!equals.isSymbol('=') || !call.isWord("call")) //$NON-NLS-1$
				throw error(6201, escape);
			output = callEscape(OracleFunctionSyntax.CALL_RETURN,
					inner.substring(call.offset + call.text.length()), escape, mark);
		} else {
			throw error(6201, escape);
		}
		if (output == null)
			throw error(6205, escape);
		return output;
	}

	/** The syntax that writes an escape of kind: the connection's, or the standard one. */
	private OracleFunctionSyntax syntaxFor(int kind, String escape) throws SQLException
	{
		switch (syntax.getCompatibilityLevel(kind)) {
		case OracleFunctionSyntax.TRANSLATE:
			return syntax;
		case OracleFunctionSyntax.NATIVE:
			return STANDARD;
		default:
			throw error(6205, escape);
		}
	}

	/** {fn name(args)}; rest is the text after "fn". */
	private String functionEscape(String rest, String escape) throws SQLException
	{
		SqlTokenizer tokens = new SqlTokenizer();
		tokens.reset(rest, QUOTE, IDENTIFIER_QUOTE);
		SqlToken name = nextSignificant(tokens);
		if (name.type != SqlToken.WORD)
			throw error(6204, escape);
		SqlToken open = nextSignificant(tokens);
		String argumentList = ""; //$NON-NLS-1$
		List<String> arguments = new ArrayList<String>();
		if (open.type != SqlToken.END) {
			if (!open.isSymbol('('))
				throw error(6204, escape);
			int close = readArguments(tokens, rest, open.offset, arguments, escape);
			argumentList = rest.substring(open.offset + 1, close).trim();
			if (nextSignificant(tokens).type != SqlToken.END)
				throw error(6204, escape);
		}
		SqlFunctionCall call = new SqlFunctionCall(name.text, argumentList, arguments, rest.trim());
		if (call.getArgumentCount() < call.getMinimumArgumentCount())
			throw error(6206, name.text, Integer.toString(call.getMinimumArgumentCount()));
		return syntaxFor(OracleFunctionSyntax.FUNCTION, escape).translateFunction(call);
	}

	/**
	 * Reads up to the ')' that matches the '(' at open and returns its offset; arguments (if
	 * not null) gets the texts between the top-level commas, trimmed.
	 */
	private int readArguments(SqlTokenizer tokens, String text, int open, List<String> arguments,
			String escape) throws SQLException
	{
		int depth = 1;
		int start = open + 1;
		for (SqlToken token = tokens.nextToken(); token.type != SqlToken.END; token = tokens.nextToken()) {
			if (token.isSymbol('(')) {
				depth++;
			} else if (token.isSymbol(')') && --depth == 0) {
				String last = text.substring(start, token.offset).trim();
				if (arguments != null && (!arguments.isEmpty() || last.length() > 0))
					arguments.add(last);
				return token.offset;
			} else if (token.isSymbol(',') && depth == 1 && arguments != null) {
				arguments.add(text.substring(start, token.offset).trim());
				start = token.offset + 1;
			}
		}
		throw error(6204, escape);
	}

	/** {d '...'}, {t '...'}, {ts '...'}; rest is the text after the keyword. */
	private String literalEscape(int kind, String rest, String escape) throws SQLException
	{
		SqlTokenizer tokens = new SqlTokenizer();
		tokens.reset(rest, QUOTE, IDENTIFIER_QUOTE);
		SqlToken value = nextSignificant(tokens);
		if (value.type != SqlToken.STRING || value.text.length() < 2 || value.text.charAt(0) != QUOTE
				|| value.text.charAt(value.text.length() - 1) != QUOTE
				|| nextSignificant(tokens).type != SqlToken.END)
			throw error(6204, escape);
		String text = value.text.substring(1, value.text.length() - 1).trim();
		Pattern pattern = kind == OracleFunctionSyntax.DATE_LITERAL ? DATE_PATTERN
				: kind == OracleFunctionSyntax.TIME_LITERAL ? TIME_PATTERN : TIMESTAMP_PATTERN;
		Matcher m = pattern.matcher(text);
		if (!m.matches())
			throw error(6204, escape);
		DateLiteral literal;
		if (kind == OracleFunctionSyntax.DATE_LITERAL)
			literal = new DateLiteral(kind, m.group(1), null, null);
		else if (kind == OracleFunctionSyntax.TIME_LITERAL)
			literal = new DateLiteral(kind, null, m.group(1), null);
		else
			literal = new DateLiteral(kind, m.group(1), m.group(2), m.group(3));
		return syntaxFor(kind, escape).formatDateLiteral(literal);
	}

	/**
	 * {call name(args)} and {? = call name(args)}; rest is the text after "call", returnMark the
	 * mark of the '?' before "=" (null for a call without one).
	 */
	private String callEscape(int kind, String rest, String escape, String returnMark) throws SQLException
	{
		SqlTokenizer tokens = new SqlTokenizer();
		tokens.reset(rest, QUOTE, IDENTIFIER_QUOTE);
		SqlToken token = nextSignificant(tokens);
		StringBuilder name = new StringBuilder();
		while (token.type == SqlToken.WORD || token.type == SqlToken.QUOTED_IDENTIFIER
				|| token.isSymbol('.') || token.isSymbol('@')) {
			name.append(token.text);
			token = tokens.nextToken();
		}
		if (name.length() == 0)
			throw error(6204, escape);
		if (token.type == SqlToken.WHITESPACE || token.type == SqlToken.COMMENT)
			token = nextSignificant(tokens);
		String args = ""; //$NON-NLS-1$
		if (token.isSymbol('(')) {
			int close = readArguments(tokens, rest, token.offset, null, escape);
			args = rest.substring(token.offset + 1, close).trim();
			token = nextSignificant(tokens);
		}
		if (token.type != SqlToken.END)
			throw error(6204, escape);
		String block = syntaxFor(kind, escape).buildPlsqlBlock(new PlsqlCall(kind, name.toString(), args));
		if (returnMark == null)
			return block;
		// the block writes its own '?' for the return value, before the arguments
		int at = block.indexOf('?');
		return block.substring(0, at + 1) + returnMark + block.substring(at + 1);
	}

	/** {escape 'c'} of a LIKE predicate. */
	private String likeEscape(String rest, String escape) throws SQLException
	{
		syntaxFor(OracleFunctionSyntax.LIKE_ESCAPE, escape);
		SqlTokenizer tokens = new SqlTokenizer();
		tokens.reset(rest, QUOTE, IDENTIFIER_QUOTE);
		SqlToken value = nextSignificant(tokens);
		if (value.type != SqlToken.STRING || nextSignificant(tokens).type != SqlToken.END)
			throw error(6204, escape);
		return "ESCAPE " + value.text; //$NON-NLS-1$
	}

	/**
	 * {oj a LEFT|RIGHT|INNER [OUTER] JOIN b ON condition ...}. At level NATIVE the join stays as
	 * written. At TRANSLATE the tables become a list and each condition, marked by
	 * appendOuterJoinMarker, goes to conditions for the enclosing WHERE clause.
	 */
	private String outerJoinEscape(String rest, boolean nested, List<String> conditions, String escape)
			throws SQLException
	{
		OracleFunctionSyntax writer = syntaxFor(OracleFunctionSyntax.OUTER_JOIN, escape);
		if (writer == STANDARD)
			return rest.trim();
		if (nested)
			// the conditions would have no WHERE clause to go to
			throw error(6205, escape);
		SqlTokenizer tokens = new SqlTokenizer();
		tokens.reset(rest, QUOTE, IDENTIFIER_QUOTE);
		StringBuilder tables = new StringBuilder();
		StringBuilder part = new StringBuilder();
		int side = -1;
		boolean inCondition = false;
		int depth = 0;
		for (SqlToken token = tokens.nextToken(); token.type != SqlToken.END; token = tokens.nextToken()) {
			if (token.isSymbol('(')) {
				depth++;
			} else if (token.isSymbol(')')) {
				depth--;
			} else if (depth == 0 && token.type == SqlToken.WORD) {
				String word = token.text.toUpperCase(Locale.ENGLISH);
				int joinSide = -1;
				if (word.equals("LEFT")) //$NON-NLS-1$
					joinSide = OracleFunctionSyntax.LEFT_JOIN;
				else if (word.equals("RIGHT")) //$NON-NLS-1$
					joinSide = OracleFunctionSyntax.RIGHT_JOIN;
				else if (word.equals("INNER") || word.equals("JOIN")) //$NON-NLS-1$ //$NON-NLS-2$
					joinSide = OracleFunctionSyntax.INNER_JOIN;
				else if (word.equals("FULL")) //$NON-NLS-1$
					// a full join has no marker form
					throw error(6205, escape);
				if (joinSide != -1) {
					if (side != -1 && !inCondition)
						throw error(6204, escape);
					endJoinPart(writer, tables, part, side, inCondition, conditions, escape);
					if (!word.equals("JOIN")) { //$NON-NLS-1$
						SqlToken next = nextSignificant(tokens);
						if (next.isWord("OUTER") && joinSide != OracleFunctionSyntax.INNER_JOIN) //$NON-NLS-1$
							next = nextSignificant(tokens);
						if (!next.isWord("JOIN")) //$NON-NLS-1$
							throw error(6204, escape);
					}
					tables.append(", "); //$NON-NLS-1$
					side = joinSide;
					inCondition = false;
					continue;
				}
				if (word.equals("ON") && side != -1 && !inCondition) { //$NON-NLS-1$
					endJoinPart(writer, tables, part, side, false, conditions, escape);
					inCondition = true;
					continue;
				}
			}
			part.append(token.text);
		}
		if (side != -1 && !inCondition)
			throw error(6204, escape);
		endJoinPart(writer, tables, part, side, inCondition, conditions, escape);
		return tables.toString();
	}

	/** Adds part to the table list, or, marked, to the conditions; then empties it. */
	private void endJoinPart(OracleFunctionSyntax writer, StringBuilder tables, StringBuilder part, int side,
			boolean inCondition, List<String> conditions, String escape) throws SQLException
	{
		String text = part.toString().trim();
		part.setLength(0);
		if (text.length() == 0)
			throw error(6204, escape);
		if (inCondition) {
			StringBuilder condition = new StringBuilder(text);
			writer.appendOuterJoinMarker(condition, side);
			conditions.add("(" + condition + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			tables.append(text);
		}
	}

	private SQLException error(int id, String... args)
	{
		for (int i = 0; i < args.length; i++)
			args[i] = MARKS.matcher(args[i]).replaceAll(""); //$NON-NLS-1$
		return exceptions.createException(id, args, SYNTAX_STATE);
	}
}
