package com.obvivio.jdbc.oracle;

import com.obvivio.jdbc.oraclebase.DateLiteral;
import com.obvivio.jdbc.oraclebase.OracleFunctionSyntax;
import com.obvivio.jdbc.oraclebase.PlsqlCall;
import com.obvivio.jdbc.oraclebase.SqlFunctionCall;
import com.obvivio.jdbc.oraclebase.SqlToken;
import com.obvivio.jdbc.oraclebase.SqlTokenizer;

/**
 * Translates escape-clause syntax into Oracle SQL: function compatibility levels, outer join
 * markers, PL/SQL call blocks, date/time literals and scalar functions.
 */
public class OracleSqlSyntax extends OracleFunctionSyntax {
	private static String footprint = "$Revision: #2 $"; //$NON-NLS-1$

	private OracleImplConnection connection = null;

	public OracleSqlSyntax(OracleImplConnection connection) {
		this.connection = connection;
	}

	@Override
	public int getCompatibilityLevel(int odbcFunction) {
		switch (odbcFunction) {
		case TIME_LITERAL:
		case DATE_LITERAL:
		case TIMESTAMP_LITERAL:
		case FUNCTION:
			return TRANSLATE;
		case OUTER_JOIN:
			// Oracle 8.0.x servers
			if (connection.serverVersion >= 800000000L && connection.serverVersion < 900000000L) {
				return TRANSLATE;
			}
			return NATIVE;
		case CALL:
			return TRANSLATE;
		case CALL_RETURN:
			return TRANSLATE;
		case LIKE_ESCAPE:
			return NATIVE;
		default:
			return TRANSLATE;
		}
	}

	@Override
	public void appendOuterJoinMarker(StringBuilder sql, int whichSide) {
		// Side 1037 adds no marker, so the SQL is left unchanged.
		if (whichSide == INNER_JOIN) {
			return;
		}

		// Scan the conditions of the current branch and place an outer join
		// marker at each '=' or at the end of the branch, depending on the side.
		SqlTokenizer tokenizer = new SqlTokenizer();
		SqlToken token;
		int end = 0;

		// Single and double quotes are passed as the quote characters, so an '=' or ')' inside
		// quoted text stays within one token.
		tokenizer.reset(sql.toString(), (char)0x0027, (char)0x0022);
		while (true) {
			// This stops at the first ')', so only the current branch is marked. It also reads the
			// first character of every token.
			if ((token = tokenizer.nextToken()).type == SqlToken.END
					|| token.text.charAt(0) == ')')
			// end of input or end of the branch
			{
				break;
			}

			// end is the offset just past the current token, and that matches sql only while
			// the token texts add up to the consumed input.
			end += token.text.length();
			if (token.text.charAt(0) == '=' && whichSide == RIGHT_JOIN) {
				// end - 1 is the index of a one-character '=' token. For "a=b", end is 2
				// after '=', and the insert at 1 gives "a (+) =b".
				sql.insert(end - 1, " (+) "); //$NON-NLS-1$
				// This keeps end in step with the five characters just inserted, so later
				// inserts land at the right offset.
				end += 5;
			}
		}
		if (whichSide == LEFT_JOIN) {
			// marker goes at the end of the branch
			sql.insert(end, " (+)"); //$NON-NLS-1$
		}
	}

	@Override
	public String buildPlsqlBlock(PlsqlCall call) {
		String sql = "BEGIN "; //$NON-NLS-1$
		// Kind 8210 returns a value, so an OUT placeholder is bound to it. Name p with args "?,?"
		// gives "BEGIN  ? := p (?,?) ; END;".
		if (call.getKind() == CALL_RETURN) {
			sql = sql + " ? := "; //$NON-NLS-1$
		}
		sql += call.getName() + " (" + call.getArgs() + ") ; END;"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return sql;
	}

	@Override
	public String formatDateLiteral(DateLiteral literal) {
		String output = null;
		switch (literal.getKind()) {
		case TIME_LITERAL:
			// A time-only literal gets a date part: today's date in modes 0 and 2, 1970-01-01 in
			// mode 1. Any other mode returns null.
			switch (connection.connection.getDateMode()) {
			case 0:
			case 2:
				output = "to_date(to_char(sysdate,'YYYY-MM-DD') || ' ' || '" //$NON-NLS-1$
						+ literal.getTimeText()
						+ "','YYYY-MM-DD HH24:MI:SS')"; //$NON-NLS-1$
				break;
			case 1:
				output = "to_date('1970-01-01 ' || '" + literal.getTimeText() //$NON-NLS-1$
						+ "','YYYY-MM-DD HH24:MI:SS')"; //$NON-NLS-1$
				break;
			}
			break;
		case DATE_LITERAL:
			output = "to_date('" + literal.getDateText() + "','YYYY-MM-DD')"; //$NON-NLS-1$ //$NON-NLS-2$
			break;
		default:
			String fraction = literal.getFraction();
			if (fraction != null && fraction.length() > 0) {
				// fractional seconds need Oracle 9 or later
				if (connection.serverVersion >= 900000000L) {
					output = "to_timestamp('" + literal.getTimestampText() //$NON-NLS-1$
							+ "','YYYY-MM-DD HH24:MI:SS.FF')"; //$NON-NLS-1$
				} else {
					// older servers: drop the fractional seconds and warn
					WarningLogger
							.logWarning(7005);
					String literalText = literal.getTimestampText();
					// This cuts at the last '.', so the text must contain one whenever a fraction
					// is present. A time ending ":45.123" becomes ":45".
					int dot = literalText.lastIndexOf("."); //$NON-NLS-1$
					output = "to_date('" + literalText.substring(0, dot) //$NON-NLS-1$
							+ "','YYYY-MM-DD HH24:MI:SS')"; //$NON-NLS-1$
				}
			} else {
				output = "to_date('" + literal.getTimestampText() //$NON-NLS-1$
						+ "','YYYY-MM-DD HH24:MI:SS')"; //$NON-NLS-1$
			}
			break;
		}
		return output;
	}

	@Override
	public String translateFunction(SqlFunctionCall functionCall) {
		String output = null;
		switch (functionCall.getFunctionId()) {
		case 0:
		case 2:
		case 13:
		case 27:
		case 29:
		case 39:
		case 41:
		case 48:
		case 55:
		case 56:
		case 58:
		case 59:
		case 60:
		case 62:
		case 64:
			// The function name is lowercased and the argument list is passed through as written.
			output = functionCall.getName().toLowerCase() + "(" //$NON-NLS-1$
					+ functionCall.getArgumentList() + ")"; //$NON-NLS-1$
			break;

		case 7:
			output = "ceil(" + functionCall.getArgumentList() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
			break;

		case 8:
			output = "chr(" + functionCall.getArgumentList() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
			break;

		case 11:
			output = functionCall.getArgument(1) + " || " //$NON-NLS-1$
					+ functionCall.getArgument(2);
			break;

		case 12:
			// The target type must match an exact uppercase name; a lowercase "date" falls through
			// to TO_NUMBER.
			String targetType = functionCall.getArgument(2).toString();
			if (targetType.equals("DATE") || targetType.equals("TIMESTAMP")) //$NON-NLS-1$ //$NON-NLS-2$
			{
				// Oracle 9 and later parse up to fractional seconds; older servers parse only the
				// date part.
				if (connection.serverVersion >= 900000000L) {
					output = "TO_TIMESTAMP(" + functionCall.getArgument(1) //$NON-NLS-1$
							+ ",'YYYY-MM-DD HH24:MI:SS.FF')"; //$NON-NLS-1$
				} else {
					output = "TO_DATE(" + functionCall.getArgument(1) //$NON-NLS-1$
							+ ",'YYYY-MM-DD')"; //$NON-NLS-1$
				}
			} else if (targetType.equals("CHAR") || targetType.equals("VARCHAR")) //$NON-NLS-1$ //$NON-NLS-2$
			{
				output = "TO_CHAR(" + functionCall.getArgument(1) + ")"; //$NON-NLS-1$ //$NON-NLS-2$
			} else if (targetType.equals("BINARY") //$NON-NLS-1$
					|| targetType.equals("VARBINARY") //$NON-NLS-1$
					|| targetType.equals("LONGVARBINARY") //$NON-NLS-1$
					|| targetType.equals("TIME") //$NON-NLS-1$
					|| targetType.equals("WCHAR") //$NON-NLS-1$
					|| targetType.equals("WVARCHAR") //$NON-NLS-1$
					|| targetType.equals("WLONGVARCHAR") //$NON-NLS-1$
					|| targetType.equals("LONGVARCHAR")) //$NON-NLS-1$
			{
				output = "convert(" + functionCall.getArgument(1) + "," //$NON-NLS-1$ //$NON-NLS-2$
						+ targetType.toLowerCase() + ")"; //$NON-NLS-1$
			} else {
				// any other target type is treated as numeric
				output = "TO_NUMBER(" + functionCall.getArgument(1) + ")"; //$NON-NLS-1$ //$NON-NLS-2$
			}
			break;

		case 14:
			output = "(1/tan(" + functionCall.getArgumentList() + "))"; //$NON-NLS-1$ //$NON-NLS-2$
			break;

		case 15:
		case 16:
			output = "trunc(sysdate,'J')"; //$NON-NLS-1$
			break;

		case 18:
		case 44:
			output = "sysdate"; //$NON-NLS-1$
			break;

		case 21:
			output = "to_char(" + functionCall.getArgumentList() //$NON-NLS-1$
					+ ",'fmDay')"; //$NON-NLS-1$
			break;
		case 22:
			output = "to_number(to_char(" + functionCall.getArgumentList() //$NON-NLS-1$
					+ ",'DD'))"; //$NON-NLS-1$
			break;
		case 23:
			output = "to_number(to_char(" + functionCall.getArgumentList() //$NON-NLS-1$
					+ ",'D'))"; //$NON-NLS-1$
			break;
		case 24:
			output = "to_number(to_char(" + functionCall.getArgumentList() //$NON-NLS-1$
					+ ",'DDD'))"; //$NON-NLS-1$
			break;
		case 30:
			output = "to_number(to_char(" + functionCall.getArgumentList() //$NON-NLS-1$
					+ ",'HH24'))"; //$NON-NLS-1$
			break;
		case 31:
			output = "nvl(" + functionCall.getArgumentList() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
			break;
		case 32:
			// This becomes left part, new text, then the rest after the replaced span. 'abcdef',
			// start 2, length 3, new 'X' gives 'a'||'X'||'ef' = 'aXef'.
			output = "substr(" + functionCall.getArgument(1) + ",1," //$NON-NLS-1$ //$NON-NLS-2$
					+ "(" + functionCall.getArgument(2) + ")-1) || " //$NON-NLS-1$ //$NON-NLS-2$
					+ functionCall.getArgument(4) + " || substr(" //$NON-NLS-1$
					+ functionCall.getArgument(1) + ", " //$NON-NLS-1$
					+ "(" + functionCall.getArgument(2) + ")+(" //$NON-NLS-1$ //$NON-NLS-2$
					+ functionCall.getArgument(3) + "))"; //$NON-NLS-1$
			break;
		case 33:
			output = "lower(" + functionCall.getArgumentList() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
			break;
		case 34:
			output = "substr(" + functionCall.getArgument(1) + ",1," //$NON-NLS-1$ //$NON-NLS-2$
					+ functionCall.getArgument(2) + ")"; //$NON-NLS-1$
			break;
		case 35:
			// Trailing blanks are not counted.
			output = "length(rtrim(" + functionCall.getArgumentList() + "))"; //$NON-NLS-1$ //$NON-NLS-2$
			break;
		case 36:
			// The first two escape arguments swap places in instr. The start position defaults to
			// 1 when only two are given.
			String startPos = "1"; //$NON-NLS-1$
			if (functionCall.getArgumentCount() >= 3) {
				startPos = functionCall.getArgument(3).toString();
			}
			output = "instr(" + functionCall.getArgument(2) + "," //$NON-NLS-1$ //$NON-NLS-2$
					+ functionCall.getArgument(1) + "," + startPos + //$NON-NLS-1$
					")"; //$NON-NLS-1$
			break;
		case 37:
			output = "ln(" + functionCall.getArgumentList() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
			break;
		case 38:
			output = "log(10," + functionCall.getArgumentList() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
			break;
		case 40:
			output = "to_number(to_char(" + functionCall.getArgumentList() //$NON-NLS-1$
					+ ",'MI'))"; //$NON-NLS-1$
			break;
		case 42:
			output = "to_number(to_char(" + functionCall.getArgumentList() //$NON-NLS-1$
					+ ",'MM'))"; //$NON-NLS-1$
			break;
		case 43:
			output = "to_char(" + functionCall.getArgumentList() //$NON-NLS-1$
					+ ",'fmMonth')"; //$NON-NLS-1$
			break;
		case 46:
			output = "3.14159265358979"; //$NON-NLS-1$
		break;
		case 49:
			output = "to_number(to_char(" + functionCall.getArgumentList() //$NON-NLS-1$
					+ ",'Q'))"; //$NON-NLS-1$
			break;
		case 52:
			// This repeats the string n times by padding it with itself. 'ab' with n = 3 gives
			// rpad('ab',6,'ab') = 'ababab'.
			output = "rpad(" + functionCall.getArgument(1) //$NON-NLS-1$
					+ ",(" + functionCall.getArgument(2) + "*length(rtrim(" //$NON-NLS-1$ //$NON-NLS-2$
					+ functionCall.getArgument(1) + ")))," //$NON-NLS-1$
					+ functionCall.getArgument(1) + ")"; //$NON-NLS-1$
			break;
		case 53:
			output = "replace(" + functionCall.getArgumentList() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
			break;
		case 54:
			// A negative start counts from the end: 'abcdef', 2 gives 'ef'.
			output = "substr(" + functionCall.getArgument(1) + ", -(" //$NON-NLS-1$ //$NON-NLS-2$
					+ functionCall.getArgument(2) + "))"; //$NON-NLS-1$
			break;
		case 57:
			output = "to_number(to_char(" + functionCall.getArgumentList() //$NON-NLS-1$
					+ ",'SS'))"; //$NON-NLS-1$
			break;
		case 61:
			// This yields n spaces, because ' ' is padded to length n.
			output = "rpad('\u0020'," + functionCall.getArgumentList() + ")"; //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
			break;
		case 63:
			output = "substr(" + functionCall.getArgumentList() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
			break;
		case 67:
			output = "trunc(" + functionCall.getArgumentList() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
			break;
		case 68:
			output = "upper(" + functionCall.getArgumentList() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
			break;
		case 69:
			output = "user"; //$NON-NLS-1$
			break;
		case 70:
			output = "to_number(to_char(" + functionCall.getArgumentList() //$NON-NLS-1$
					+ ",'WW'))"; //$NON-NLS-1$
			break;
		case 71:
			output = "to_number(to_char(" + functionCall.getArgumentList() //$NON-NLS-1$
					+ ",'SYYYY'))"; //$NON-NLS-1$
			break;

		default:
			// Unknown function ids are emitted unchanged.
			output = functionCall.getRawText();
			break;
		}

		return output;
	}

}
