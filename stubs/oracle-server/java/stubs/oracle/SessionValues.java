/*
 * Stand-in for an Oracle database server (test support, not part of the driver): the values a
 * session sets for itself (DBMS_SESSION, DBMS_APPLICATION_INFO, ALTER SESSION SET ISOLATION_LEVEL /
 * EDITION), kept as H2 session variables and read back through SYS_CONTEXT('USERENV', ...); the
 * editions of the database (ORA$BASE and those made with CREATE EDITION).
 */
package stubs.oracle;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SessionValues
{
	private static final String NAME = "(\"(?:[^\"]|\"\")+\"|[\\w$#]+)";
	private static final Pattern SETTING = Pattern.compile("(?is)\\s*(ISOLATION_LEVEL|EDITION)\\s*=\\s*(.*?)\\s*");
	private static final Pattern CREATE_EDITION = Pattern.compile("(?is)\\s*CREATE\\s+EDITION\\s+" + NAME
	    + "(?:\\s+AS\\s+CHILD\\s+OF\\s+" + NAME + ")?[\\s;]*");

	/** DBMS_SESSION.SET_IDENTIFIER(client_id). */
	public static void setIdentifier(Connection c, String id) throws SQLException
	{
		set(c, "CLIENT_IDENTIFIER", id);
	}

	/** DBMS_APPLICATION_INFO.SET_MODULE(module_name, action_name). */
	public static void setModule(Connection c, String module, String action) throws SQLException
	{
		set(c, "MODULE", module);
		set(c, "ACTION", action);
	}

	/** DBMS_APPLICATION_INFO.SET_CLIENT_INFO(client_info). */
	public static void setClientInfo(Connection c, String info) throws SQLException
	{
		set(c, "CLIENT_INFO", info);
	}

	private static void set(Connection c, String name, String value) throws SQLException
	{
		try (PreparedStatement p = c.prepareStatement("SET @ORA_" + name + " = CAST(? AS VARCHAR)")) {
			p.setString(1, value == null || value.isEmpty() ? null : value);
			p.execute();
		}
	}

	/**
	 * SYS_CONTEXT('USERENV', parameter) for CLIENT_IDENTIFIER, MODULE, ACTION, CLIENT_INFO,
	 * and CURRENT_EDITION_NAME; null for any other parameter.
	 */
	static String sysContext(Connection c, String parameter) throws SQLException
	{
		String p = parameter.toUpperCase(Locale.ROOT);
		String query;
		switch (p) {
		case "CLIENT_IDENTIFIER":
		case "MODULE":
		case "ACTION":
		case "CLIENT_INFO":
			query = "SELECT @ORA_" + p;
			break;
		case "CURRENT_EDITION_NAME":
			query = "SELECT COALESCE(@ORA_EDITION, (SELECT PROPERTY_VALUE FROM PUBLIC.DATABASE_PROPERTIES"
			    + " WHERE PROPERTY_NAME = 'DEFAULT_EDITION'))";
			break;
		default:
			return null;
		}
		try (Statement s = c.createStatement(); ResultSet r = s.executeQuery(query)) {
			return r.next() ? r.getString(1) : null;
		}
	}

	/**
	 * ALTER SESSION SET ISOLATION_LEVEL = SERIALIZABLE | READ COMMITTED, or EDITION = an edition of
	 * the database; false for other settings.
	 */
	static boolean alterSession(Sql sql, String settings) throws SQLException, Sql.OraError
	{
		Matcher m = SETTING.matcher(settings);
		if (!m.matches())
			return false;
		String value = m.group(2);
		if (m.group(1).equalsIgnoreCase("ISOLATION_LEVEL")) {
			String level = value.toUpperCase(Locale.ROOT).replaceAll("\\s+", " ");
			if (level.equals("SERIALIZABLE"))
				sql.h2.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
			else if (level.equals("READ COMMITTED"))
				sql.h2.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
			else
				throw new Sql.OraError(922, "missing or invalid option");
			return true;
		}
		String edition = name(value);
		if (!value.matches(NAME))
			throw new Sql.OraError(922, "missing or invalid option");
		if (!editionExists(sql.h2, edition))
			throw new Sql.OraError(38802, "edition does not exist");
		set(sql.h2, "EDITION", edition);
		return true;
	}

	private static boolean editionExists(Connection h2, String edition) throws SQLException
	{
		try (PreparedStatement p = h2.prepareStatement("SELECT 1 FROM PUBLIC.DATABASE_PROPERTIES"
		    + " WHERE PROPERTY_NAME = 'DEFAULT_EDITION' AND PROPERTY_VALUE = ?")) {
			p.setString(1, edition);
			if (p.executeQuery().next())
				return true;
		}
		try (PreparedStatement p = h2.prepareStatement("SELECT 1 FROM PUBLIC.ALL_EDITIONS WHERE EDITION_NAME = ?")) {
			p.setString(1, edition);
			return p.executeQuery().next();
		} catch (SQLException e) {
			if (e.getErrorCode() == 42102 || e.getErrorCode() == 42104) // no edition created yet
				return false;
			throw e;
		}
	}

	/** CREATE EDITION name [AS CHILD OF parent]: a DDL statement, so it commits. False for other SQL. */
	static boolean create(Sql sql, String text) throws SQLException, Sql.OraError
	{
		Matcher m = CREATE_EDITION.matcher(text);
		if (!m.matches())
			return false;
		String edition = name(m.group(1));
		if (editionExists(sql.h2, edition))
			throw new Sql.OraError(955, "name is already used by an existing object");
		try (Statement s = sql.h2.createStatement()) {
			s.execute("CREATE TABLE IF NOT EXISTS PUBLIC.ALL_EDITIONS(EDITION_NAME VARCHAR(128) PRIMARY KEY,"
			    + " PARENT_EDITION_NAME VARCHAR(128))");
		}
		try (PreparedStatement p = sql.h2.prepareStatement("INSERT INTO PUBLIC.ALL_EDITIONS VALUES (?, ?)")) {
			p.setString(1, edition);
			p.setString(2, m.group(2) == null ? null : name(m.group(2)));
			p.execute();
		}
		if (!sql.h2.getAutoCommit())
			sql.h2.commit();
		return true;
	}

	/** An Oracle name as stored: a quoted one as it is, others in upper case (also ObjectTypes). */
	static String name(String text)
	{
		if (text.startsWith("\"") && text.endsWith("\"") && text.length() > 1)
			return text.substring(1, text.length() - 1).replace("\"\"", "\"");
		return text.toUpperCase(Locale.ROOT);
	}
}
