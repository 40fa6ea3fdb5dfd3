/*
 * Stand-in for an Oracle database server (test support, not part of the driver): the Oracle
 * functions that H2 in Oracle mode lacks, created in each database at start.
 */
package stubs.oracle;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Functions
{
	/** Oracle functions called without parentheses; H2 needs them, so they get "()" added. */
	private static final Pattern NILADIC = Pattern.compile(
	    "(?i)(?<![\\w.\"$])(SESSIONTIMEZONE|DBTIMEZONE)(?![\\w\"$(])");

	static void install(Connection c) throws SQLException
	{
		try (Statement s = c.createStatement()) {
			s.execute("CREATE DOMAIN IF NOT EXISTS PUBLIC.ORA_ROWID AS BIGINT"); // Sql.Types.translate
			s.execute("CREATE ALIAS IF NOT EXISTS SESSIONTIMEZONE FOR \"stubs.oracle.Functions.sessionTimeZone\"");
			s.execute("CREATE ALIAS IF NOT EXISTS DBTIMEZONE FOR \"stubs.oracle.Functions.dbTimeZone\"");
			s.execute("CREATE ALIAS IF NOT EXISTS TZ_OFFSET FOR \"stubs.oracle.Functions.tzOffset\"");
			s.execute("CREATE ALIAS IF NOT EXISTS NLS_CHARSET_ID FOR \"stubs.oracle.Functions.nlsCharsetId\"");
			// the PL/SQL package procedures the driver calls (clientID, module, action, clientInfo)
			s.execute("CREATE SCHEMA IF NOT EXISTS DBMS_SESSION");
			s.execute("CREATE ALIAS IF NOT EXISTS DBMS_SESSION.SET_IDENTIFIER FOR \"stubs.oracle.SessionValues.setIdentifier\"");
			s.execute("CREATE SCHEMA IF NOT EXISTS DBMS_APPLICATION_INFO");
			s.execute("CREATE ALIAS IF NOT EXISTS DBMS_APPLICATION_INFO.SET_MODULE FOR \"stubs.oracle.SessionValues.setModule\"");
			s.execute("CREATE ALIAS IF NOT EXISTS DBMS_APPLICATION_INFO.SET_CLIENT_INFO FOR \"stubs.oracle.SessionValues.setClientInfo\"");
			s.execute("CREATE TABLE IF NOT EXISTS DATABASE_PROPERTIES(PROPERTY_NAME VARCHAR(128) PRIMARY KEY,"
			    + " PROPERTY_VALUE VARCHAR(4000), DESCRIPTION VARCHAR(4000))");
			s.execute("MERGE INTO DATABASE_PROPERTIES KEY(PROPERTY_NAME) VALUES"
			    + " ('DEFAULT_EDITION', 'ORA$BASE', 'Name of the database default edition')");
			ScalarFunctions.install(s);
		}
	}

	/** The text with the niladic Oracle functions turned into calls (and ScalarFunctions.translate). */
	static String translate(String sql)
	{
		Matcher m = NILADIC.matcher(sql);
		return ScalarFunctions.translate(m.find() ? m.replaceAll("$1()") : sql);
	}

	public static String sessionTimeZone(Connection c) throws SQLException
	{
		try (ResultSet r = c.createStatement().executeQuery(
		    "SELECT SETTING_VALUE FROM INFORMATION_SCHEMA.SETTINGS WHERE SETTING_NAME = 'TIME ZONE'")) {
			String zone = r.next() ? r.getString(1) : ZoneId.systemDefault().getId();
			return zone.matches("GMT[+-].*") ? zone.substring(3) : zone; // an offset as Oracle shows it
		}
	}

	public static String dbTimeZone()
	{
		return "+00:00";
	}

	/** The offset of a region or offset, as [+|-]HH:MI. */
	public static String tzOffset(String zone)
	{
		ZoneOffset o = zone.matches("[+-]\\d{1,2}:\\d{2}") ? ZoneOffset.of(zone.length() == 5 ? zone.charAt(0) + "0" + zone.substring(1) : zone)
		    : ZonedDateTime.now(ZoneId.of(zone)).getOffset();
		String id = o.getId();
		return id.equals("Z") ? "+00:00" : id;
	}

	public static Integer nlsCharsetId(String name)
	{
		switch (name.toUpperCase()) {
		case "NCHAR_CS":
		case "AL16UTF16":
			return 2000;
		case "CHAR_CS":
		case "AL32UTF8":
			return 873;
		case "UTF8":
			return 871;
		case "US7ASCII":
			return 1;
		case "WE8ISO8859P1":
			return 31;
		default:
			return null;
		}
	}
}
