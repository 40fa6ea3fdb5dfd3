/*
 * Stand-in for an Oracle database server (test support, not part of the driver): object and
 * collection types (CREATE TYPE ... AS OBJECT / AS TABLE OF / AS VARRAY) kept in catalog tables
 * SYS.ALL_TYPES, SYS.ALL_TYPE_ATTRS and SYS.ALL_COLL_TYPES, each type also an H2 domain of binary
 * values that holds the pickled image as the driver binds it (BindValueWriter); XMLTYPE is a
 * domain of text. Columns of these domains are described and sent as named types (109).
 */
package stubs.oracle;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ObjectTypes
{
	/** The describe code of a named type column (object, collection, XMLTYPE). */
	static final int NAMED = 109;

	private static final String NAME = "(?:\"[^\"]+\"|[\\w$#]+)";
	private static final Pattern CREATE = Pattern.compile("(?is)\\s*CREATE\\s+(OR\\s+REPLACE\\s+)?TYPE\\s+(" + NAME
	    + ")(?:\\s*\\.\\s*(" + NAME + "))?\\s+(?:AS|IS)\\s+(?:OBJECT\\s*\\((.*)\\)|TABLE\\s+OF\\s+(.+?)"
	    + "|(?:VARRAY|VARYING\\s+ARRAY)\\s*\\(\\s*(\\d+)\\s*\\)\\s+OF\\s+(.+?))[\\s;/]*");
	/** A type: its name (words, or schema.name) and its (length | precision[, scale]). */
	private static final Pattern TYPE = Pattern.compile("(?is)\\s*((?:" + NAME + "\\s*\\.\\s*)?" + NAME
	    + "(?:\\s+(?!BYTE\\b|CHAR\\b)[A-Z_]+)*)\\s*(?:\\(\\s*(\\d+)\\s*(?:,\\s*(-?\\d+)\\s*)?(?:BYTE|CHAR)?\\s*\\))?"
	    + "((?:\\s+WITH(?:\\s+LOCAL)?\\s+TIME\\s+ZONE)?)\\s*");

	/** The catalog tables (once per database) and the XMLTYPE domain and function of a user's schema. */
	static void install(Connection admin, String schema) throws SQLException
	{
		try (Statement s = admin.createStatement()) {
			s.execute("CREATE SCHEMA IF NOT EXISTS SYS");
			s.execute("CREATE TABLE IF NOT EXISTS SYS.ALL_TYPES (OWNER VARCHAR(128), TYPE_NAME VARCHAR(128),"
			    + " TYPE_OID VARBINARY(16), TYPECODE VARCHAR(128), ATTRIBUTES INTEGER, PRIMARY KEY (OWNER, TYPE_NAME))");
			s.execute("CREATE TABLE IF NOT EXISTS SYS.ALL_TYPE_ATTRS (OWNER VARCHAR(128), TYPE_NAME VARCHAR(128),"
			    + " ATTR_NAME VARCHAR(128), ATTR_TYPE_OWNER VARCHAR(128), ATTR_TYPE_NAME VARCHAR(128), LENGTH INTEGER,"
			    + " PRECISION INTEGER, SCALE INTEGER, CHARACTER_SET_NAME VARCHAR(44), ATTR_NO INTEGER)");
			s.execute("CREATE TABLE IF NOT EXISTS SYS.ALL_COLL_TYPES (OWNER VARCHAR(128), TYPE_NAME VARCHAR(128),"
			    + " COLL_TYPE VARCHAR(128), UPPER_BOUND INTEGER, ELEM_TYPE_OWNER VARCHAR(128), ELEM_TYPE_NAME VARCHAR(128),"
			    + " LENGTH INTEGER, PRECISION INTEGER, SCALE INTEGER, CHARACTER_SET_NAME VARCHAR(44))");
			s.execute("INSERT INTO SYS.ALL_TYPES SELECT 'SYS', 'XMLTYPE', X'" + oid() + "', 'OBJECT', 0 FROM DUAL"
			    + " WHERE NOT EXISTS (SELECT 1 FROM SYS.ALL_TYPES WHERE OWNER = 'SYS' AND TYPE_NAME = 'XMLTYPE')");
			s.execute("CREATE DOMAIN IF NOT EXISTS " + Sql.quote(schema) + ".XMLTYPE AS CHARACTER VARYING");
			s.execute("CREATE ALIAS IF NOT EXISTS XMLTYPE FOR \"stubs.oracle.ObjectTypes.xmltype\"");
		}
	}

	/** XMLTYPE(text): the value an XMLTYPE column keeps, its text. */
	public static String xmltype(String text)
	{
		return text;
	}

	private static String oid()
	{
		return UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
	}

	/**
	 * Runs a CREATE TYPE: the type's catalog rows and its H2 domain in the current schema; false
	 * for any other statement.
	 */
	static boolean create(Connection h2, String sql) throws SQLException, Sql.OraError
	{
		Matcher m = CREATE.matcher(sql);
		if (!m.matches())
			return false;
		String user = h2.getMetaData().getUserName();
		String owner = m.group(3) == null ? user : SessionValues.name(m.group(2));
		String type = SessionValues.name(m.group(3) == null ? m.group(2) : m.group(3));
		boolean exists;
		try (PreparedStatement ps = h2.prepareStatement("SELECT 1 FROM SYS.ALL_TYPES WHERE OWNER = ? AND TYPE_NAME = ?")) {
			ps.setString(1, owner);
			ps.setString(2, type);
			try (ResultSet r = ps.executeQuery()) {
				exists = r.next();
			}
		}
		if (exists && m.group(1) == null)
			throw new Sql.OraError(955, "name is already used by an existing object");
		for (String table : new String[] { "ALL_TYPES", "ALL_TYPE_ATTRS", "ALL_COLL_TYPES" })
			try (PreparedStatement ps = h2.prepareStatement("DELETE FROM SYS." + table + " WHERE OWNER = ? AND TYPE_NAME = ?")) {
				ps.setString(1, owner);
				ps.setString(2, type);
				ps.executeUpdate();
			}
		List<String[]> attributes = new ArrayList<>();
		if (m.group(4) != null)
			for (String attribute : split(m.group(4))) {
				String[] nameAndType = attribute.trim().split("\\s+", 2);
				attributes.add(new String[] { SessionValues.name(nameAndType[0]), nameAndType.length > 1 ? nameAndType[1] : "" });
			}
		try (PreparedStatement ps = h2.prepareStatement("INSERT INTO SYS.ALL_TYPES VALUES (?, ?, X'" + oid() + "', ?, ?)")) {
			ps.setString(1, owner);
			ps.setString(2, type);
			ps.setString(3, m.group(4) != null ? "OBJECT" : "COLLECTION");
			ps.setInt(4, attributes.size());
			ps.executeUpdate();
		}
		if (m.group(4) != null) {
			for (int i = 0; i < attributes.size(); i++)
				try (PreparedStatement ps = h2.prepareStatement("INSERT INTO SYS.ALL_TYPE_ATTRS VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
					ps.setString(1, owner);
					ps.setString(2, type);
					ps.setString(3, attributes.get(i)[0]);
					typeColumns(h2, user, attributes.get(i)[1], ps, 4);
					ps.setInt(10, i + 1);
					ps.executeUpdate();
				}
		} else
			try (PreparedStatement ps = h2.prepareStatement("INSERT INTO SYS.ALL_COLL_TYPES VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
				ps.setString(1, owner);
				ps.setString(2, type);
				ps.setString(3, m.group(5) != null ? "TABLE" : "VARYING ARRAY");
				ps.setObject(4, m.group(6) == null ? null : Integer.valueOf(m.group(6)));
				typeColumns(h2, user, m.group(5) != null ? m.group(5) : m.group(7), ps, 5);
				ps.executeUpdate();
			}
		try (Statement s = h2.createStatement()) {
			s.execute("CREATE DOMAIN IF NOT EXISTS " + Sql.quote(type) + " AS BINARY VARYING");
		}
		return true;
	}

	/** The parts of a list split at the commas outside parentheses. */
	private static List<String> split(String list)
	{
		List<String> parts = new ArrayList<>();
		int depth = 0, start = 0;
		for (int i = 0; i < list.length(); i++) {
			char c = list.charAt(i);
			if (c == '(')
				depth++;
			else if (c == ')')
				depth--;
			else if (c == ',' && depth == 0) {
				parts.add(list.substring(start, i));
				start = i + 1;
			}
		}
		parts.add(list.substring(start));
		return parts;
	}

	/**
	 * Sets the six catalog columns of an attribute or element type from index: type owner (only
	 * for object and collection types), type name, LENGTH, PRECISION, SCALE, CHARACTER_SET_NAME.
	 */
	private static void typeColumns(Connection h2, String user, String spec, PreparedStatement ps, int index)
	    throws SQLException, Sql.OraError
	{
		Matcher m = TYPE.matcher(spec);
		if (!m.matches())
			throw new Sql.OraError(902, "invalid datatype");
		String name = m.group(1).replaceAll("\\s+", " ").toUpperCase(Locale.ROOT);
		String zone = (name + m.group(4)).replaceAll("\\s+", " ").toUpperCase(Locale.ROOT);
		Integer first = m.group(2) == null ? null : Integer.valueOf(m.group(2));
		Integer second = m.group(3) == null ? null : Integer.valueOf(m.group(3));
		String owner = null;
		if (zone.startsWith("TIMESTAMP WITH"))
			name = zone.contains("LOCAL") ? "TIMESTAMP WITH LOCAL TZ" : "TIMESTAMP WITH TZ";
		else if (name.equals("VARCHAR"))
			name = "VARCHAR2";
		else if (name.equals("INT"))
			name = "INTEGER";
		else if (!name.matches("NUMBER|INTEGER|SMALLINT|DECIMAL|FLOAT|REAL|DOUBLE PRECISION|BINARY_FLOAT|BINARY_DOUBLE"
		    + "|N?CHAR|N?VARCHAR2|DATE|TIMESTAMP|N?CLOB|BLOB|RAW")) {
			String[] parts = m.group(1).split("\\s*\\.\\s*");
			owner = parts.length > 1 ? SessionValues.name(parts[0]) : user;
			name = SessionValues.name(parts[parts.length - 1]);
			try (PreparedStatement q = h2.prepareStatement("SELECT 1 FROM SYS.ALL_TYPES WHERE OWNER = ? AND TYPE_NAME = ?")) {
				q.setString(1, owner);
				q.setString(2, name);
				try (ResultSet r = q.executeQuery()) {
					if (!r.next())
						throw new Sql.OraError(902, "invalid datatype");
				}
			}
		}
		boolean sized = name.matches("N?CHAR|N?VARCHAR2|RAW");
		boolean timed = name.startsWith("TIMESTAMP");
		ps.setString(index, owner);
		ps.setString(index + 1, name);
		ps.setObject(index + 2, sized ? (first == null ? Integer.valueOf(1) : first) : null);
		ps.setObject(index + 3, sized || timed ? null : first);
		ps.setObject(index + 4, timed ? (first == null ? Integer.valueOf(6) : first) : sized ? null : second);
		ps.setString(index + 5, name.matches("CHAR|VARCHAR2|CLOB") ? "CHAR_CS" : name.matches("NCHAR|NVARCHAR2|NCLOB") ? "NCHAR_CS" : null);
	}

	/**
	 * The describe of result column i when it is a table column of a type's domain (XMLTYPE the
	 * type SYS.XMLTYPE), else null.
	 */
	static Columns column(Connection h2, ResultSetMetaData md, int i, String label, boolean nullable) throws SQLException
	{
		try (PreparedStatement ps = h2.prepareStatement("SELECT T.OWNER, T.TYPE_NAME, T.TYPE_OID FROM INFORMATION_SCHEMA.COLUMNS C"
		    + " JOIN SYS.ALL_TYPES T ON T.TYPE_NAME = C.DOMAIN_NAME AND (T.OWNER = UPPER(C.DOMAIN_SCHEMA) OR T.OWNER = 'SYS')"
		    + " WHERE C.TABLE_SCHEMA = ? AND C.TABLE_NAME = ? AND C.COLUMN_NAME = ? ORDER BY T.OWNER = 'SYS'")) {
			ps.setString(1, md.getSchemaName(i));
			ps.setString(2, md.getTableName(i));
			ps.setString(3, md.getColumnName(i));
			try (ResultSet r = ps.executeQuery()) {
				if (!r.next())
					return null;
				Columns c = new Columns(label, NAMED, 0, 0, 2000, 0, false, nullable);
				c.owner = r.getString(1);
				c.typeName = r.getString(2);
				c.oid = r.getBytes(3);
				return c;
			}
		}
	}

	/** A name (owner, type name) of the describe: B4 length and the bytes, B4 0 when there is none. */
	static void text(TtcOut o, String s)
	{
		if (s == null) {
			o.sb(0);
			return;
		}
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		o.sb(b.length).clr(b);
	}

	/**
	 * The wire bytes of a named type value (XmlClobAccessor.readValue): B4 0 and 4 bytes (skipped),
	 * B4 image length (0 = NULL), UB2 flags, the image as a byte string. The image is the one
	 * stored, or for XMLTYPE: 85 01, length (n + 8, or FE + n + 12), 01 00 00 00 04, the text.
	 */
	static byte[] value(Columns col, ResultSet rs, int i) throws SQLException
	{
		byte[] image;
		if (col.typeName.equals("XMLTYPE") && col.owner.equals("SYS")) {
			String s = rs.getString(i);
			byte[] text = s == null ? null : s.getBytes(StandardCharsets.UTF_8);
			TtcOut o = new TtcOut().u8(0x85).u8(1);
			if (text != null && text.length < 238)
				o.u8(text.length + 8);
			else if (text != null)
				o.u8(0xFE).u32(text.length + 12);
			image = text == null ? null : o.u8(1).u8(0).u8(0).u8(0).u8(4).raw(text).bytes();
		} else
			image = rs.getBytes(i);
		TtcOut o = new TtcOut().sb(0).zeros(4);
		if (image == null || image.length == 0)
			return o.sb(0).sb(0).bytes();
		return o.sb(image.length).sb(1).clr(image).bytes();
	}

	/** The rest of a type 109 bind definition after its first fields: UB id length, the id as a byte string, UB 1. */
	static void definition(TtcIn in)
	{
		in.ub();
		in.clr();
		in.ub();
	}

	/** A type 109 bind value (BindValue.writeTo): 4 zero bytes, UB length, 01 01, the image (none when 0). */
	static byte[] bindValue(TtcIn in)
	{
		in.skip(4);
		long length = in.ub();
		in.u8();
		in.u8();
		return length == 0 ? null : in.clr();
	}
}
