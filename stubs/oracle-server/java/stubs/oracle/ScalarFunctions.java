/*
 * Stand-in for an Oracle database server (test support, not part of the driver): Oracle scalar
 * functions that the driver's JDBC escape translations call and H2 in Oracle mode lacks or computes
 * otherwise (TO_NUMBER, TRUNC of a date to a format, RPAD with a longer pad text, TO_TIMESTAMP of a
 * text shorter than its format), created at start.
 */
package stubs.oracle;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.h2.engine.SessionLocal;
import org.h2.jdbc.JdbcConnection;
import org.h2.message.DbException;
import org.h2.mode.ToDateParser;
import org.h2.util.JSR310Utils;

public class ScalarFunctions
{
	static void install(Statement s) throws SQLException
	{
		s.execute("CREATE ALIAS IF NOT EXISTS TO_NUMBER FOR \"stubs.oracle.ScalarFunctions.toNumber\"");
		s.execute("CREATE ALIAS IF NOT EXISTS ORA_TRUNC_DATE FOR \"stubs.oracle.ScalarFunctions.truncDate\"");
		// H2's RPAD pads with the first character of the pad text only
		s.execute("SET BUILTIN_ALIAS_OVERRIDE TRUE");
		s.execute("CREATE ALIAS IF NOT EXISTS RPAD FOR \"stubs.oracle.ScalarFunctions.rpad\"");
		s.execute("CREATE ALIAS IF NOT EXISTS TO_TIMESTAMP FOR \"stubs.oracle.ScalarFunctions.toTimestamp\"");
	}

	/**
	 * The text with each TRUNC(value, 'format') outside quotes (H2's TRUNC takes no format) made
	 * CAST(ORA_TRUNC_DATE(value, 'format') AS DATE).
	 */
	static String translate(String sql)
	{
		List<Integer> calls = new ArrayList<>();
		char quote = 0;
		for (int i = 0; i < sql.length(); i++) {
			char ch = sql.charAt(i);
			if (quote != 0) {
				if (ch == quote)
					quote = 0;
			} else if (ch == '\'' || ch == '"')
				quote = ch;
			else if (sql.regionMatches(true, i, "TRUNC", 0, 5) && (i == 0 || !Character.isJavaIdentifierPart(sql.charAt(i - 1)))
			    && sql.substring(i + 5).trim().startsWith("("))
				calls.add(i);
		}
		StringBuilder out = new StringBuilder(sql);
		for (int k = calls.size() - 1; k >= 0; k--) { // the last first, so the offsets before stay
			int start = calls.get(k), close = -1, lastComma = -1, depth = 0;
			quote = 0;
			for (int i = out.indexOf("(", start); i < out.length() && close < 0; i++) {
				char ch = out.charAt(i);
				if (quote != 0) {
					if (ch == quote)
						quote = 0;
				} else if (ch == '\'' || ch == '"')
					quote = ch;
				else if (ch == '(')
					depth++;
				else if (ch == ')' && --depth == 0)
					close = i;
				else if (ch == ',' && depth == 1)
					lastComma = i;
			}
			if (close > 0 && lastComma > 0 && out.substring(lastComma + 1, close).trim().startsWith("'")) {
				out.insert(close + 1, " AS DATE)");
				out.replace(start, start + 5, "CAST(ORA_TRUNC_DATE");
			}
		}
		return out.toString();
	}

	public static BigDecimal toNumber(String text)
	{
		return text == null ? null : new BigDecimal(text.trim());
	}

	/** Oracle's TRUNC(date, format) for the year, quarter, month, day, hour and minute formats. */
	public static LocalDateTime truncDate(LocalDateTime value, String format) throws SQLException
	{
		if (value == null || format == null)
			return null;
		switch (format.toUpperCase(Locale.ROOT)) {
		case "SYYYY":
		case "YYYY":
		case "YEAR":
		case "YYY":
		case "YY":
		case "Y":
			return value.toLocalDate().withDayOfYear(1).atStartOfDay();
		case "Q":
			return value.toLocalDate().withDayOfMonth(1).withMonth((value.getMonthValue() - 1) / 3 * 3 + 1).atStartOfDay();
		case "MONTH":
		case "MON":
		case "MM":
			return value.toLocalDate().withDayOfMonth(1).atStartOfDay();
		case "DDD":
		case "DD":
		case "J":
			return value.toLocalDate().atStartOfDay();
		case "HH":
		case "HH12":
		case "HH24":
			return value.truncatedTo(ChronoUnit.HOURS);
		case "MI":
			return value.truncatedTo(ChronoUnit.MINUTES);
		default:
			throw new SQLException("ORA-01899: bad precision specifier");
		}
	}

	/** H2's TO_TIMESTAMP(text), whose format is this one. */
	public static LocalDateTime toTimestamp(Connection c, String text)
	{
		return toTimestamp(c, text, "DD MON YYYY HH:MI:SS");
	}

	/**
	 * H2's TO_TIMESTAMP, which fails on a text that ends before its format; Oracle leaves the
	 * missing fields at their defaults. So the format is cut element by element from its end until
	 * the text parses; the first failure is the one reported.
	 */
	public static LocalDateTime toTimestamp(Connection c, String text, String format)
	{
		if (text == null || format == null)
			return null;
		SessionLocal session = (SessionLocal) ((JdbcConnection) c).getSession();
		DbException first = null;
		for (String f = format; !f.isEmpty(); f = f.replaceFirst("\\W*\\w*\\W*$", ""))
			try {
				return JSR310Utils.valueToLocalDateTime(ToDateParser.toTimestamp(session, text, f), session);
			} catch (DbException e) {
				if (first == null)
					first = e;
			}
		throw first;
	}

	public static String rpad(String text, int length)
	{
		return rpad(text, length, " ");
	}

	/** text cut or padded with repeats of pad to length characters; NULL for no text, pad or length. */
	public static String rpad(String text, int length, String pad)
	{
		if (text == null || pad == null || pad.isEmpty() || length < 1)
			return null;
		StringBuilder out = new StringBuilder(text);
		while (out.length() < length)
			out.append(pad);
		out.setLength(length);
		return out.toString();
	}
}
