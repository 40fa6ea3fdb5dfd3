/*
 * Stand-in for an Oracle database server (test support, not part of the driver): CLOB, NCLOB, BLOB
 * and BFILE columns sent as LOB locators, and the LOB operations (fn 96) and dbms_lob.instr on them.
 * Column values stay in H2 (CLOB / BLOB columns); a locator names the row (H2 _ROWID_), the
 * temporary LOB or the file (BFILENAME, a directory from the setting directory.NAME) it stands for.
 */
package stubs.oracle;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Lobs
{
	/** The label of the row id column added to a query that selects LOB columns of one table. */
	static final String ROWID = "ORA$ROWID";
	/** Values up to this many bytes travel inline in the locator. */
	static final int INLINE = 4000;
	/** Operations of fn 96 (net8.ExecuteRequest modes). */
	static final int LENGTH = 1, READ = 2, TRIM = 32, WRITE = 64, FILE_OPEN = 256, FILE_CLOSE = 512, CREATE_TEMP = 0x110,
	    FREE_TEMP = 0x111;

	/** What a locator stands for: a LOB column of a row, a temporary LOB or a file. */
	static class Lob
	{
		final long id;
		final int type;
		final boolean national;
		/** A row's column: H2 schema, table, column and _ROWID_. */
		String schema, table, column;
		long rowId;
		/** A temporary LOB's value: String or byte[]. */
		Object value;
		/** A row's text as last written here: H2 drops a lone surrogate, which a write ending within a pair leaves. */
		String written;
		/** A file: directory object and file name, and the server settings that name the directory. */
		String directory, file;
		Properties settings;

		Lob(int type, boolean national)
		{
			this.id = IDS.incrementAndGet();
			this.type = type;
			this.national = national;
		}
	}

	private static final AtomicLong IDS = new AtomicLong();
	private static final Map<Long, Lob> LOBS = new ConcurrentHashMap<>();
	/** The LOB of a row's column or of a file, by database, table, column and row id (or file). */
	private static final Map<String, Lob> NAMED = new ConcurrentHashMap<>();
	/** The settings of the server of each database (H2 URL), for the files of its BFILEs. */
	private static final Map<String, Properties> SETTINGS = new ConcurrentHashMap<>();

	static void install(Connection h2, Properties settings) throws SQLException
	{
		SETTINGS.put(h2.getMetaData().getURL(), settings);
		try (Statement s = h2.createStatement()) {
			s.execute("CREATE ALIAS IF NOT EXISTS BFILENAME FOR \"stubs.oracle.Lobs.bfilename\"");
			s.execute("CREATE ALIAS IF NOT EXISTS TO_CLOB FOR \"stubs.oracle.Lobs.toClob\"");
			s.execute("CREATE SCHEMA IF NOT EXISTS DBMS_LOB");
			s.execute("CREATE ALIAS IF NOT EXISTS DBMS_LOB.INSTR FOR \"stubs.oracle.Lobs.instr\"");
		}
	}

	/** A BFILE value as the ORA_BFILE column keeps it: directory/name. */
	public static String bfilename(String directory, String name)
	{
		return directory + "/" + name;
	}

	public static Clob toClob(Connection c, String s) throws SQLException
	{
		Clob clob = c.createClob();
		if (s != null)
			clob.setString(1, s);
		return clob;
	}

	/**
	 * dbms_lob.instr(lob, pattern, offset, nth): the position of the nth pattern at or after offset,
	 * 0 when there is none. The call gets the locator (Binds.prepare); the pattern of a CLOB comes as
	 * bytes in the LOB's charset (OracleClob.indexOf).
	 */
	public static long instr(Connection c, byte[] locator, byte[] pattern, long offset, long nth) throws SQLException
	{
		Lob lob = lob(locator);
		Object value = read(c, lob, lob.settings);
		int from = (int) offset - 1;
		for (long k = 0; k < nth; k++, from++) {
			if (value instanceof String)
				from = ((String) value).indexOf(new String(pattern, lob.national ? StandardCharsets.UTF_16BE : StandardCharsets.UTF_8),
				    from);
			else
				from = indexOf((byte[]) value, pattern, from);
			if (from < 0)
				return 0;
		}
		return from;
	}

	private static int indexOf(byte[] b, byte[] p, int from)
	{
		for (int i = Math.max(from, 0); i + p.length <= b.length; i++)
			if (Arrays.equals(b, i, i + p.length, p, 0, p.length))
				return i;
		return -1;
	}

	private static boolean isLob(int sqlType)
	{
		return sqlType == java.sql.Types.CLOB || sqlType == java.sql.Types.NCLOB || sqlType == java.sql.Types.BLOB;
	}

	/** The columns the client sees: all but the row id column added by rows(). */
	static int columnCount(ResultSetMetaData md) throws SQLException
	{
		int n = md.getColumnCount();
		return n > 0 && md.getColumnLabel(n).equals(ROWID) ? n - 1 : n;
	}

	private static final Pattern ONE_TABLE = Pattern.compile("(?is)(\\s*SELECT\\s.+?)(\\s+FROM\\s+([\\w$#\".]+)"
	    + "(?:\\s+(?!(?:WHERE|ORDER|FOR)\\b)(\\w+))?(?:\\s+(?:WHERE|ORDER|FOR)\\b.*)?)");

	/**
	 * The rows of a query (the statement's SQL text, its binds in sql.binds); when it selects LOB
	 * columns of one table, the rows of the query run again with the table's _ROWID_ added, so that
	 * locators can name their rows: on s, or on a statement prepared with the binds that then
	 * replaces s (ResultSet.getStatement).
	 */
	static ResultSet rows(Sql sql, Statement s, String text, ResultSet rs) throws SQLException
	{
		ResultSetMetaData md = rs.getMetaData();
		boolean lobColumn = false;
		for (int i = 1; i <= md.getColumnCount(); i++)
			lobColumn |= isLob(md.getColumnType(i)) && !md.getTableName(i).isEmpty();
		Matcher m = ONE_TABLE.matcher(text);
		if (!lobColumn || !m.matches())
			return rs;
		String table = m.group(4) != null ? m.group(4) : m.group(3);
		String withRowId = m.group(1) + ", " + table + "._ROWID_ AS \"" + ROWID + "\"" + m.group(2);
		if (sql.binds == null) {
			try {
				return s.executeQuery(Sql.Types.translate(sql.h2, withRowId));
			} catch (SQLException e) {
				return s.executeQuery(Sql.Types.translate(sql.h2, text));
			}
		}
		PreparedStatement again = null;
		try {
			again = sql.binds.prepare(sql, withRowId);
			ResultSet rows = again.executeQuery();
			s.close();
			return rows;
		} catch (SQLException e) {
			if (again != null)
				again.close();
			return rs;
		}
	}

	/** The wire value of column i: a locator for LOB columns, else what Columns sends. */
	static byte[] value(Connection h2, Columns col, ResultSet rs, int i, int charset) throws SQLException
	{
		if (col.type != Columns.CLOB && col.type != Columns.BLOB && col.type != Columns.BFILE)
			return col.value(rs, i, charset);
		Object value = col.type == Columns.CLOB ? rs.getString(i) : col.type == Columns.BLOB ? rs.getBytes(i) : rs.getString(i);
		if (value == null)
			return null;
		ResultSetMetaData md = rs.getMetaData();
		String db = h2.getMetaData().getURL();
		Lob lob;
		if (col.type == Columns.BFILE) {
			String f = (String) value;
			lob = NAMED.computeIfAbsent(db + "|" + f, k -> new Lob(Columns.BFILE, false));
			lob.directory = f.substring(0, Math.max(f.indexOf('/'), 0));
			lob.file = f.substring(f.indexOf('/') + 1);
			lob.settings = SETTINGS.get(db);
		} else if (!md.getTableName(i).isEmpty() && md.getColumnLabel(md.getColumnCount()).equals(ROWID)) {
			long rowId = rs.getLong(md.getColumnCount());
			String key = db + "|" + md.getSchemaName(i) + "." + md.getTableName(i) + "." + md.getColumnName(i) + "|" + rowId;
			lob = NAMED.computeIfAbsent(key, k -> new Lob(col.type, col.national));
			lob.schema = md.getSchemaName(i);
			lob.table = md.getTableName(i);
			lob.column = md.getColumnName(i);
			lob.rowId = rowId;
		} else { // an expression (or a row the stand-in cannot name): a temporary LOB
			lob = new Lob(col.type, col.national);
			lob.value = value;
		}
		LOBS.put(lob.id, lob);
		byte[] data = col.type == Columns.BFILE ? null
		    : value instanceof String ? ((String) value).getBytes(StandardCharsets.UTF_16BE) : (byte[]) value;
		return locator(lob, data != null && data.length <= INLINE ? data : null);
	}

	/**
	 * A locator in the layout oracle.LobLocator reads: [0-1] length - 2; [4] 0x80 temporary (the
	 * driver frees it); [6] 0x80 varying-width characters (CLOB: UTF-16BE, format 2); [7] 0x01
	 * charset at [20-21]; [8] type - 111; [10-17] handle; inline data: length at [94-95], 1 at
	 * [101], the bytes from [102].
	 */
	static byte[] locator(Lob lob, byte[] inline)
	{
		byte[] b = new byte[inline == null ? 86 : 102 + inline.length];
		b[0] = (byte) ((b.length - 2) >> 8);
		b[1] = (byte) (b.length - 2);
		b[4] = (byte) (lob.value != null ? 0x80 : 0);
		b[6] = (byte) (lob.type == Columns.CLOB ? 0x80 : 0);
		b[7] = 1;
		b[8] = (byte) (lob.type - 111);
		for (int k = 0; k < 8; k++)
			b[10 + k] = (byte) (lob.id >>> (56 - 8 * k));
		int charset = lob.type != Columns.CLOB ? 0 : lob.national ? Columns.AL16UTF16 : Columns.AL32UTF8;
		b[20] = (byte) (charset >> 8);
		b[21] = (byte) charset;
		if (inline != null) {
			b[94] = (byte) (inline.length >> 8);
			b[95] = (byte) inline.length;
			b[101] = 1;
			System.arraycopy(inline, 0, b, 102, inline.length);
		}
		return b;
	}

	static Lob lob(byte[] locator) throws SQLException
	{
		long id = 0;
		for (int k = 0; k < 8 && locator != null && locator.length >= 18; k++)
			id = (id << 8) | (locator[10 + k] & 0xFF);
		Lob lob = LOBS.get(id);
		if (lob == null)
			throw new SQLException("ORA-22922: nonexistent LOB value", "HY000", 22922);
		return lob;
	}

	/** The value of a LOB: String (CLOB) or byte[]. */
	static Object read(Connection h2, Lob lob, Properties settings) throws SQLException
	{
		if (lob.type == Columns.BFILE) {
			try {
				return Files.readAllBytes(file(settings, lob));
			} catch (IOException e) {
				throw new SQLException("ORA-22288: file or LOB operation FILEOPEN failed", "HY000", 22288);
			}
		}
		if (lob.table == null)
			return lob.value;
		try (PreparedStatement ps = h2.prepareStatement("SELECT " + Sql.quote(lob.column) + " FROM " + Sql.quote(lob.schema)
		    + "." + Sql.quote(lob.table) + " WHERE _ROWID_ = ?")) {
			ps.setLong(1, lob.rowId);
			try (ResultSet r = ps.executeQuery()) {
				Object v = !r.next() ? null : lob.type == Columns.CLOB ? r.getString(1) : r.getBytes(1);
				if (v == null)
					throw new SQLException("ORA-22922: nonexistent LOB value", "HY000", 22922);
				return lob.written != null && v.equals(new String(lob.written.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8))
				    ? lob.written : v;
			}
		}
	}

	private static void write(Connection h2, Lob lob, Object value) throws SQLException
	{
		if (lob.table == null) {
			lob.value = value;
			return;
		}
		try (PreparedStatement ps = h2.prepareStatement("UPDATE " + Sql.quote(lob.schema) + "." + Sql.quote(lob.table)
		    + " SET " + Sql.quote(lob.column) + " = ? WHERE _ROWID_ = ?")) {
			ps.setObject(1, value);
			ps.setLong(2, lob.rowId);
			ps.executeUpdate();
			lob.written = value instanceof String ? (String) value : null;
		}
	}

	/** The file of a BFILE: directory.NAME in the server settings names the directory NAME. */
	private static Path file(Properties settings, Lob lob) throws IOException
	{
		String dir = settings == null ? null : settings.getProperty("directory." + lob.directory);
		if (dir == null)
			throw new IOException("no directory " + lob.directory);
		return Paths.get(dir, lob.file);
	}

	/**
	 * Fn 96 (net8.ExecuteRequest.write at TTC version >= 4): the operation on the locator, then the
	 * reply: [0E data for a read] 08 locator [B2 options] [S8 value] [B2 0] and the status.
	 */
	static void operation(Sql sql, Properties settings, TtcIn in, TtcOut out, Session session)
	{
		in.u8();
		int dataLength = in.ubInt();
		in.u8();
		in.ub(); // duration
		in.u8();
		in.u8();
		boolean hasOptions = in.bool();
		in.u8();
		boolean returnFlag = in.bool();
		int mode = in.ubInt();
		in.u8();
		int indexes = in.ubInt();
		long offset = in.ub();
		int count = in.ubInt();
		boolean describe = in.bool();
		in.skip(6);
		byte[] locator = in.raw(dataLength);
		int options = hasOptions ? in.ubInt() : 0;
		for (int k = 0; k < indexes; k++)
			in.ub();
		long amount = describe ? in.ub() : 0;
		byte[] data = null;
		if (mode == WRITE && in.more() && in.u8() == 14)
			data = in.clr();
		TtcOut reply = new TtcOut();
		long result = amount;
		try {
			if (sql == null)
				throw new SQLException("ORA-01012: not logged on", "HY000", 1012);
			byte[] back = locator.clone();
			if (back.length > 101)
				back[101] = 0; // the value may change: no inline data any more
			if (mode == CREATE_TEMP) {
				Lob lob = new Lob(count == 112 ? Columns.CLOB : Columns.BLOB, offset == 2);
				lob.value = lob.type == Columns.CLOB ? "" : new byte[0];
				LOBS.put(lob.id, lob);
				back = Arrays.copyOf(locator(lob, null), dataLength);
			} else if (mode == FREE_TEMP) {
				if (lob(locator).value != null)
					LOBS.remove(lob(locator).id);
			} else {
				Lob lob = lob(locator);
				if (mode == FILE_OPEN || mode == FILE_CLOSE) {
					if (lob.type != Columns.BFILE)
						throw new SQLException("ORA-22275: invalid LOB locator specified", "HY000", 22275);
					if (mode == FILE_OPEN && !Files.isReadable(file(settings, lob)))
						throw new SQLException("ORA-22288: file or LOB operation FILEOPEN failed", "HY000", 22288);
				} else if ((mode == WRITE || mode == TRIM) && lob.type == Columns.BFILE)
					throw new SQLException("ORA-22286: insufficient privileges on file or directory to perform FILEWRITE operation", "HY000", 22286);
				else
					result = operation(sql.h2, settings, lob, mode, offset, amount, data, reply);
			}
			reply.u8(8).raw(back);
			if (hasOptions)
				reply.sb(options);
			if (describe)
				reply.sb(result);
			if (returnFlag)
				reply.sb(0);
			session.status(reply, 0, 0, null, 0, 0);
			out.raw(reply.bytes());
		} catch (IOException e) {
			session.status(out, 0, 22288, "ORA-22288: file or LOB operation FILEOPEN failed", 0, 0);
		} catch (SQLException e) {
			Sql.OraError err = e.getMessage().startsWith("ORA-") ? null : Sql.oracleError(e, null);
			session.status(out, 0, err == null ? e.getErrorCode() : err.code, err == null ? e.getMessage() : err.getMessage(), 0, 0);
		}
	}

	/** Length, read (writes 0E and the bytes to reply), trim and write on the value; the result value. */
	private static long operation(Connection h2, Properties settings, Lob lob, int mode, long offset, long amount, byte[] data,
	    TtcOut reply) throws SQLException
	{
		Object value = read(h2, lob, settings);
		boolean text = value instanceof String;
		int length = text ? ((String) value).length() : ((byte[]) value).length;
		int from = (int) Math.min(Math.max(offset - 1, 0), length);
		switch (mode) {
		case LENGTH:
			return length;
		case READ: {
			int to = (int) Math.min(length, from + amount);
			byte[] b = text ? new byte[2 * (to - from)] : Arrays.copyOfRange((byte[]) value, from, to);
			if (text) // code unit by code unit: a block may end or start within a surrogate pair
				ByteBuffer.wrap(b).asCharBuffer().put((String) value, from, to);
			reply.u8(14).clr(b);
			return to - from;
		}
		case TRIM:
			if (amount < length)
				write(h2, lob, text ? ((String) value).substring(0, (int) amount) : Arrays.copyOf((byte[]) value, (int) amount));
			return amount;
		case WRITE: {
			data = data == null ? new byte[0] : data;
			int at = (int) offset - 1;
			if (text) { // beyond the end: padded with blanks, as Oracle does
				StringBuilder s = new StringBuilder((String) value);
				while (s.length() < at)
					s.append(' ');
				String w = ByteBuffer.wrap(data).asCharBuffer().toString();
				s.replace(at, Math.min(s.length(), at + w.length()), w);
				write(h2, lob, s.toString());
				return w.length();
			}
			byte[] b = Arrays.copyOf((byte[]) value, Math.max(length, at + data.length));
			System.arraycopy(data, 0, b, at, data.length);
			write(h2, lob, b);
			return data.length;
		}
		default:
			throw new SQLException("ORA-03115: unsupported network datatype or representation", "HY000", 3115);
		}
	}
}
