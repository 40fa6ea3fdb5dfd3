/*
 * Stand-in for an Oracle database server (test support, not part of the driver): the SQL side of
 * one session, run on an in-memory H2 database in Oracle mode; Oracle error numbers for H2's errors.
 */
package stubs.oracle;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The H2 connection of one session, its session settings and its open cursors. */
class Sql implements AutoCloseable
{
	/** An Oracle error: number and text without the "ORA-nnnnn: " prefix. */
	static class OraError extends Exception
	{
		private static final long serialVersionUID = 1L;
		final int code;

		OraError(int code, String text)
		{
			super(String.format("ORA-%05d: %s", code, text));
			this.code = code;
		}
	}

	/** A server cursor: the statement and, for a query, its rows. */
	static class Cursor
	{
		Statement statement;
		ResultSet rows;
		Columns[] columns;
		/** The values of the last row sent, for the bit vector of repeated columns. */
		byte[][] previous;
		boolean sentAny;
		/** Whether rows.next() was called ahead and found a row. */
		boolean ahead;
		boolean exhausted;
		int fetched;
		/** A REF CURSOR handed out as an OUT value: its first fetch sends the describe (Binds). */
		boolean describe;

		void close()
		{
			try {
				if (statement != null)
					statement.close();
			} catch (SQLException e) {
				// nothing to do
			}
			statement = null;
			rows = null;
		}
	}

	final Connection h2;
	final String user;
	final Map<Integer, Cursor> cursors = new HashMap<>();
	int nextCursor = 1;
	/** The bind values of the statement being run (Binds.execute), else null. */
	Binds binds;
	/** The client's character set, of the text values it reads (Session.execute). */
	int charset = Columns.AL32UTF8;

	/** The H2 URL of a database of this server; created on first use, with its admin connection. */
	static Connection open(OracleServer server, String database, String user) throws SQLException
	{
		String url = "jdbc:h2:mem:" + database + "_" + server.getPort() + ";MODE=Oracle;DB_CLOSE_DELAY=-1;DEFAULT_NULL_ORDERING=HIGH";
		synchronized (server.databases) {
			Connection admin = server.databases.get(database);
			if (admin == null) {
				admin = DriverManager.getConnection(url, "SYS", "");
				Functions.install(admin);
				Lobs.install(admin, server.settings);
				server.databases.put(database, admin);
			}
			try (Statement s = admin.createStatement()) {
				s.execute("CREATE USER IF NOT EXISTS " + quote(user) + " PASSWORD 'stand-in' ADMIN");
				s.execute("CREATE SCHEMA IF NOT EXISTS " + quote(user) + " AUTHORIZATION " + quote(user));
				ObjectTypes.install(admin, user);
				s.execute("CREATE VIEW IF NOT EXISTS SYS.ALL_TAB_COMMENTS AS SELECT TABLE_SCHEMA OWNER, TABLE_NAME,"
				    + " CASE TABLE_TYPE WHEN 'BASE TABLE' THEN 'TABLE' ELSE TABLE_TYPE END TABLE_TYPE, REMARKS COMMENTS"
				    + " FROM INFORMATION_SCHEMA.TABLES");
			}
		}
		Connection c = DriverManager.getConnection(url, user, "stand-in");
		try (Statement s = c.createStatement()) {
			s.execute("SET SCHEMA " + quote(user));
			s.execute("SET SCHEMA_SEARCH_PATH " + quote(user) + ", PUBLIC");
		}
		return c;
	}

	static String quote(String name)
	{
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	Sql(Connection h2, String user)
	{
		this.h2 = h2;
		this.user = user;
	}

	private static final Pattern ALTER_SESSION = Pattern.compile("(?is)\\s*ALTER\\s+SESSION\\s+SET\\s+(.*?)[\\s;]*");
	private static final Pattern BLOCK = Pattern.compile("(?is)\\s*BEGIN\\s+(.*?)\\s*;\\s*END\\s*;?\\s*");
	private static final Pattern SETTING = Pattern.compile("(?s)\\s*(\\w+)\\s*=\\s*('(?:[^']|'')*'|[^\\s']+)");
	private static final Pattern OFFSET = Pattern.compile("([+-]?)(\\d{1,2}):(\\d{1,2})");

	/**
	 * Runs one statement on the cursor (a new one when id is 0). Returns the cursor id; the
	 * cursor holds the rows of a query, else its update count is in updateCount.
	 */
	int execute(int id, String sql) throws OraError
	{
		Cursor c = id == 0 ? null : cursors.get(id);
		if (c != null)
			c.close();
		else
			c = new Cursor();
		updateCount = 0;
		try {
			Matcher m = ALTER_SESSION.matcher(sql), block = BLOCK.matcher(sql);
			if (m.matches())
				alterSession(m.group(1));
			else if (block.matches() && !block.group(1).contains(";") && binds != null)
				binds.call(this, block.group(1));
			else if (block.matches() && !block.group(1).contains(";")) { // BEGIN call; END;
				try (Statement s = h2.createStatement()) {
					s.execute("CALL " + Types.translate(h2, block.group(1)));
				}
			} else if (block.matches())
				throw new OraError(6550, "line 1, column 1: PLS-00103: the stand-in runs one call per PL/SQL block");
			else if (ObjectTypes.create(h2, sql))
				updateCount = 0; // CREATE TYPE: the stand-in's type catalog
			else if (SessionValues.create(this, sql))
				updateCount = 0; // CREATE EDITION
			else {
				Statement s = binds == null ? h2.createStatement() : binds.prepare(this, sql);
				c.statement = s;
				if (binds == null ? s.execute(Types.translate(h2, sql)) : ((java.sql.PreparedStatement) s).execute()) {
					c.rows = Lobs.rows(this, s, sql, s.getResultSet());
					c.statement = c.rows.getStatement();
					c.columns = Columns.describe(c.rows.getMetaData(), h2);
					c.previous = null;
					c.sentAny = c.ahead = c.exhausted = false;
					c.fetched = 0;
				} else
					updateCount = Math.max(s.getUpdateCount(), 0);
			}
		} catch (SQLException e) {
			c.close();
			throw oracleError(e, sql);
		}
		if (id == 0)
			id = nextCursor++;
		cursors.put(id, c);
		return id;
	}

	int updateCount;

	private void alterSession(String settings) throws SQLException, OraError
	{
		if (SessionValues.alterSession(this, settings))
			return;
		Matcher m = SETTING.matcher(settings);
		int end = 0;
		while (m.lookingAt()) {
			String name = m.group(1).toUpperCase(Locale.ROOT);
			String value = m.group(2);
			if (value.startsWith("'"))
				value = value.substring(1, value.length() - 1).replace("''", "'");
			try (Statement s = h2.createStatement()) {
				if (name.equals("TIME_ZONE"))
					s.execute("SET TIME ZONE '" + zone(value).replace("'", "''") + "'");
				else if (name.equals("CURRENT_SCHEMA"))
					s.execute("SET SCHEMA " + value);
				// other parameters (NLS_...) are accepted and have no effect here
			}
			end = m.end();
			m.region(end, settings.length());
		}
		if (end == 0 || !settings.substring(end).trim().isEmpty())
			throw new OraError(922, "missing or invalid option");
	}

	/** An Oracle time zone value as H2 takes it: [+|-]h:m offsets padded, LOCAL and DBTIMEZONE resolved. */
	static String zone(String value)
	{
		Matcher m = OFFSET.matcher(value.trim());
		if (m.matches())
			return String.format("%s%02d:%02d", m.group(1).equals("-") ? "-" : "+", Integer.parseInt(m.group(2)),
			    Integer.parseInt(m.group(3)));
		if (value.equalsIgnoreCase("LOCAL"))
			return ZoneId.systemDefault().getId();
		if (value.equalsIgnoreCase("DBTIMEZONE"))
			return Functions.dbTimeZone();
		return value;
	}

	/**
	 * Reads up to count rows of the cursor into values (per row, per column, null = NULL), ahead of
	 * sending; sets exhausted when no row is left.
	 */
	java.util.List<byte[][]> fetch(Cursor c, int count) throws OraError
	{
		java.util.List<byte[][]> out = new java.util.ArrayList<>();
		try {
			while (out.size() < count && !c.exhausted) {
				if (!c.ahead && !c.rows.next()) {
					c.exhausted = true;
					break;
				}
				c.ahead = false;
				byte[][] row = new byte[c.columns.length][];
				for (int i = 0; i < row.length; i++)
					row[i] = Lobs.value(h2, c.columns[i], c.rows, i + 1, charset);
				out.add(row);
			}
			// look one row ahead so the reply can say whether this was the end
			if (!c.exhausted && !c.ahead) {
				if (c.rows.next())
					c.ahead = true;
				else
					c.exhausted = true;
			}
		} catch (SQLException e) {
			c.exhausted = true;
			throw oracleError(e, null);
		}
		c.fetched += out.size();
		if (c.exhausted)
			c.close();
		return out;
	}

	void closeCursor(int id)
	{
		Cursor c = cursors.remove(id);
		if (c != null)
			c.close();
	}

	void closeCursors()
	{
		for (Cursor c : cursors.values())
			c.close();
		cursors.clear();
	}

	@Override
	public void close()
	{
		closeCursors();
		try {
			h2.close();
		} catch (SQLException e) {
			// nothing to do
		}
	}

	private static final Pattern QUOTED = Pattern.compile("\"([^\"]+)\"");

	/** The Oracle error for an H2 error. */
	static OraError oracleError(SQLException e, String sql)
	{
		String h2Message = e.getMessage() == null ? "" : e.getMessage();
		int cut = h2Message.indexOf("; SQL statement:");
		if (cut > 0)
			h2Message = h2Message.substring(0, cut);
		Matcher q = QUOTED.matcher(h2Message);
		String name = q.find() ? q.group(1).split(" ")[0] : "?";
		switch (e.getErrorCode()) {
		case 42101: // TABLE_OR_VIEW_ALREADY_EXISTS_1
		case 42111: // INDEX_ALREADY_EXISTS_1
		case 90078: // SCHEMA_ALREADY_EXISTS_1
			return new OraError(955, "name is already used by an existing object");
		case 42102: // TABLE_OR_VIEW_NOT_FOUND_1
		case 42103: // TABLE_OR_VIEW_NOT_FOUND_WITH_CANDIDATES_2
		case 42104: // TABLE_OR_VIEW_NOT_FOUND_DATABASE_EMPTY_1
			return new OraError(942, "table or view does not exist");
		case 42122: // COLUMN_NOT_FOUND_1
		case 90022: // FUNCTION_NOT_FOUND_1
			return new OraError(904, "\"" + name + "\": invalid identifier");
		case 42000: // SYNTAX_ERROR_1
		case 42001: // SYNTAX_ERROR_2
			if (sql != null && !sql.trim().matches("(?is)(SELECT|WITH|INSERT|UPDATE|DELETE|MERGE|CREATE|DROP|ALTER|TRUNCATE|"
			    + "COMMIT|ROLLBACK|SAVEPOINT|GRANT|REVOKE|COMMENT|CALL|LOCK|EXPLAIN|SET|RENAME)\\b.*"))
				return new OraError(900, "invalid SQL statement");
			return new OraError(933, "SQL command not properly ended");
		case 23505: // DUPLICATE_KEY_1
			return new OraError(1, "unique constraint (" + name + ") violated");
		case 23502: // NULL_NOT_ALLOWED
			return new OraError(1400, "cannot insert NULL into (\"" + name + "\")");
		case 23506: // REFERENTIAL_INTEGRITY_VIOLATED_PARENT_MISSING_1
			return new OraError(2291, "integrity constraint (" + name + ") violated - parent key not found");
		case 23503: // REFERENTIAL_INTEGRITY_VIOLATED_CHILD_EXISTS_1
			return new OraError(2292, "integrity constraint (" + name + ") violated - child record found");
		case 23513: // CHECK_CONSTRAINT_VIOLATED_1
			return new OraError(2290, "check constraint (" + name + ") violated");
		case 22001: // VALUE_TOO_LONG_2
			return new OraError(12899, "value too large for column \"" + name + "\"");
		case 22003: // NUMERIC_VALUE_OUT_OF_RANGE_1
			return new OraError(1438, "value larger than specified precision allowed for this column");
		case 22012: // DIVISION_BY_ZERO_1
			return new OraError(1476, "divisor is equal to zero");
		case 22018: // DATA_CONVERSION_ERROR_1
			return new OraError(1722, "invalid number");
		case 21002: // COLUMN_COUNT_DOES_NOT_MATCH
			return new OraError(913, "too many values");
		case 90019: // CANNOT_DROP_CURRENT_USER
		case 90096: // NOT_ENOUGH_RIGHTS_1
			return new OraError(1031, "insufficient privileges");
		case 90011: // (none of the above) general error
		default:
			return new OraError(20000, h2Message.replace('\n', ' '));
		}
	}

	/** Oracle type names H2 lacks, rewritten to domains (outside quotes) before H2 parses a statement. */
	static class Types
	{
		private static final Pattern TYPE = Pattern.compile("(?i)\\b(?:LONG\\s+RAW\\b|NCLOB\\b|BFILE\\b"
		    + "|NVARCHAR2\\s*\\(\\s*(\\d+)\\s*(?:CHAR\\s*)?\\)"
		    + "|NCHAR(?:\\s*\\(\\s*(\\d+)\\s*\\)|\\b(?!\\s+VARYING))"
		    + "|TIMESTAMP(?:\\s*\\(\\s*(\\d)\\s*\\))?\\s+WITH\\s+LOCAL\\s+TIME\\s+ZONE\\b"
		    + "|LONG\\b(?!\\s*[.(]))");

		/** The ROWID pseudo column: H2's _ROWID_, typed so that Columns describes it as a ROWID. */
		private static final Pattern ROWID = Pattern.compile("(?i)(?<![\\w$.\"])ROWID(?![\\w$\"])");

		/** A TIMESTAMP literal with a zone offset is a TIMESTAMP WITH TIME ZONE in Oracle. */
		private static final Pattern TZ_LITERAL = Pattern.compile("(?i)\\bTIMESTAMP(\\s*'[^']*\\d\\s*[+-]\\d{1,2}:\\d{2}\\s*')");

		static String translate(Connection h2, String sql) throws SQLException
		{
			sql = TZ_LITERAL.matcher(Functions.translate(sql)).replaceAll("TIMESTAMP WITH TIME ZONE$1");
			StringBuilder out = new StringBuilder();
			int i = 0;
			while (i < sql.length()) {
				char ch = sql.charAt(i);
				if (ch == '\'' || ch == '"') { // copy a quoted part as it is
					int j = sql.indexOf(ch, i + 1);
					while (j > 0 && j + 1 < sql.length() && sql.charAt(j + 1) == ch)
						j = sql.indexOf(ch, j + 2);
					j = j < 0 ? sql.length() : j + 1;
					out.append(sql, i, j);
					i = j;
					continue;
				}
				int j = i;
				while (j < sql.length() && sql.charAt(j) != '\'' && sql.charAt(j) != '"')
					j++;
				out.append(domains(h2, ROWID.matcher(sql.substring(i, j)).replaceAll("CAST(_ROWID_ AS PUBLIC.ORA_ROWID)")));
				i = j;
			}
			return out.toString();
		}

		private static String domains(Connection h2, String text) throws SQLException
		{
			Matcher m = TYPE.matcher(text);
			StringBuilder out = new StringBuilder();
			while (m.find()) {
				String t = m.group().toUpperCase(Locale.ROOT);
				String domain, base;
				if (t.startsWith("LONG") && t.contains("RAW")) {
					domain = "ORA_LONG_RAW";
					base = "BINARY VARYING";
				} else if (t.startsWith("LONG")) {
					domain = "ORA_LONG";
					base = "CHARACTER VARYING";
				} else if (t.startsWith("NVARCHAR2")) {
					domain = "ORA_NVARCHAR2_" + m.group(1);
					base = "CHARACTER VARYING(" + m.group(1) + ")";
				} else if (t.equals("NCLOB") || t.equals("BFILE")) { // LOB columns (Lobs)
					domain = "ORA_" + t;
					base = t.equals("NCLOB") ? "CHARACTER LARGE OBJECT" : "CHARACTER VARYING(530)";
				} else if (t.startsWith("NCHAR")) {
					String n = m.group(2) == null ? "1" : m.group(2);
					domain = "ORA_NCHAR_" + n;
					base = "CHARACTER(" + n + ")";
				} else {
					String p = m.group(3) == null ? "6" : m.group(3);
					domain = "ORA_TSLTZ_" + p;
					base = "TIMESTAMP(" + p + ") WITH TIME ZONE";
				}
				try (Statement s = h2.createStatement()) {
					s.execute("CREATE DOMAIN IF NOT EXISTS PUBLIC." + domain + " AS " + base);
				}
				m.appendReplacement(out, "PUBLIC." + domain);
			}
			m.appendTail(out);
			return out.toString();
		}
	}
}
