/*
 * Stand-in for an Oracle database server (test support, not part of the driver): describes H2
 * result columns as Oracle columns and encodes their values in Oracle's wire formats.
 */
package stubs.oracle;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

import org.h2.api.Interval;

/** One select-list column as the stand-in describes it and sends its values. */
class Columns
{
	static final int VARCHAR2 = 1, NUMBER = 2, LONG = 8, DATE = 12, RAW = 23, LONG_RAW = 24, CHAR = 96,
	    BINARY_FLOAT = 100, BINARY_DOUBLE = 101, TIMESTAMP = 180, TIMESTAMP_TZ = 181, INTERVAL_YM = 182,
	    INTERVAL_DS = 183, TIMESTAMP_LTZ = 231, CLOB = 112, BLOB = 113, BFILE = 114, ROWID = 11;
	static final int AL32UTF8 = 873, AL16UTF16 = 2000, JA16SJIS = 832;
	/** Largest VARCHAR2 / RAW the stand-in describes (extended string size). */
	static final int MAX_STRING = 32767;

	final String name;
	final int type;
	final int precision;
	final int scale;
	final int byteLength;
	final int charLength;
	final boolean national;
	final boolean nullable;
	/** A named type (ObjectTypes.NAMED): its owner, name and id. */
	String owner, typeName;
	byte[] oid;

	Columns(String name, int type, int precision, int scale, int byteLength, int charLength,
	    boolean national, boolean nullable)
	{
		this.name = name;
		this.type = type;
		this.precision = precision;
		this.scale = scale;
		this.byteLength = byteLength;
		this.charLength = charLength;
		this.national = national;
		this.nullable = nullable;
	}

	/** The Java charset of an Oracle character set id the driver sends (UTF-8 for the others). */
	static Charset charset(int id)
	{
		return id == AL16UTF16 ? StandardCharsets.UTF_16BE : id == JA16SJIS ? Charset.forName("windows-31j") : StandardCharsets.UTF_8;
	}

	/**
	 * Text the client sent in its character set. Text in the server's own set (AL32UTF8) is not
	 * converted, as Oracle does: bytes that are not UTF-8 (another set's, codePageOverride
	 * NOCONVERT) are kept as U+DC80-U+DCFF, and bytes gives them back unchanged.
	 */
	static String text(byte[] b, int id)
	{
		if (id != AL32UTF8)
			return new String(b, charset(id));
		CharsetDecoder utf8 = StandardCharsets.UTF_8.newDecoder();
		ByteBuffer in = ByteBuffer.wrap(b);
		CharBuffer out = CharBuffer.allocate(b.length);
		for (CoderResult r; (r = utf8.decode(in, out, true)).isError();)
			for (int i = r.length(); i > 0; i--)
				out.put((char) (0xDC00 | in.get() & 0xFF));
		return out.flip().toString();
	}

	/** Text for the client in its character set (the kept bytes of text back as they came). */
	static byte[] bytes(String s, int id)
	{
		if (id != AL32UTF8)
			return s.getBytes(charset(id));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int from = 0;
		for (int i = 0; i <= s.length(); i++) {
			if (i < s.length() && (s.charAt(i) < 0xDC80 || s.charAt(i) > 0xDCFF || i > 0 && Character.isHighSurrogate(s.charAt(i - 1))))
				continue;
			out.writeBytes(s.substring(from, i).getBytes(StandardCharsets.UTF_8));
			if (i < s.length())
				out.write(s.charAt(i));
			from = i + 1;
		}
		return out.toByteArray();
	}

	/** The Oracle columns of an H2 result; the stand-in's domains (Sql.DOMAINS) name the Oracle types H2 lacks. */
	static Columns[] describe(ResultSetMetaData md, Connection h2) throws SQLException
	{
		Columns[] cols = new Columns[Lobs.columnCount(md)];
		for (int i = 1; i <= cols.length; i++) {
			String label = md.getColumnLabel(i);
			if (label.equals("CURRENT_USER"))
				label = "USER";
			boolean nullable = md.isNullable(i) != ResultSetMetaData.columnNoNulls;
			int p = md.getPrecision(i), s = md.getScale(i);
			String domain = domain(h2, md, i);
			Columns c = domain == null ? null : ObjectTypes.column(h2, md, i, label, nullable);
			if (c != null) {
				cols[i - 1] = c;
				continue;
			}
			switch (md.getColumnType(i)) {
			case Types.CHAR:
			case Types.NCHAR:
			case Types.VARCHAR:
			case Types.NVARCHAR:
			case Types.LONGVARCHAR: {
				boolean fixed = md.getColumnType(i) == Types.CHAR || md.getColumnType(i) == Types.NCHAR;
				boolean national = domain != null && domain.startsWith("ORA_N");
				if (domain != null && domain.equals("ORA_LONG")) {
					c = new Columns(label, LONG, 0, 0, 0, 0, false, nullable);
					break;
				}
				if (domain != null && domain.equals("ORA_BFILE")) {
					c = new Columns(label, BFILE, 0, 0, 530, 0, false, nullable);
					break;
				}
				int chars = Math.min(Math.max(p, 1), MAX_STRING / (national ? 2 : 4));
				c = new Columns(label, fixed ? CHAR : VARCHAR2, 0, 0, chars * (national ? 2 : 4), chars, national, nullable);
				break;
			}
			case Types.CLOB:
			case Types.NCLOB:
				c = new Columns(label, CLOB, 0, 0, 4000, 0, "ORA_NCLOB".equals(domain), nullable);
				break;
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
				if (domain != null && domain.equals("ORA_LONG_RAW") || p > MAX_STRING)
					c = new Columns(label, LONG_RAW, 0, 0, 0, 0, false, nullable);
				else
					c = new Columns(label, RAW, 0, 0, Math.max(p, 1), 0, false, nullable);
				break;
			case Types.BLOB:
				c = new Columns(label, BLOB, 0, 0, 4000, 0, false, nullable);
				break;
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER:
			case Types.BIGINT:
				if (label.equals("ROWID") || label.contains("PUBLIC.ORA_ROWID")) { // Sql.Types.translate
					c = new Columns(label.equals("ROWID") ? label : "ROWID", ROWID, 0, 0, 10, 0, false, false);
					break;
				}
				// an INTEGER column is NUMBER(38); a computed integer is an unconstrained NUMBER
				boolean column = md.getTableName(i) != null && !md.getTableName(i).isEmpty();
				c = new Columns(label, NUMBER, column ? 38 : 0, column ? 0 : -127, 22, 0, false, nullable);
				break;
			case Types.NUMERIC:
			case Types.DECIMAL:
				// a Java function's BigDecimal (ScalarFunctions) is NUMERIC(100000, 50000): unconstrained
				if (md.getColumnTypeName(i).equals("DECFLOAT") || s > 127)
					c = new Columns(label, NUMBER, 0, -127, 22, 0, false, nullable);
				else
					c = new Columns(label, NUMBER, Math.min(p, 38), s, 22, 0, false, nullable);
				break;
			case Types.FLOAT:
				c = new Columns(label, NUMBER, 126, -127, 22, 0, false, nullable);
				break;
			case Types.BOOLEAN:
				c = new Columns(label, NUMBER, 1, 0, 22, 0, false, nullable);
				break;
			case Types.REAL:
				c = new Columns(label, BINARY_FLOAT, 0, 0, 4, 0, false, nullable);
				break;
			case Types.DOUBLE:
				c = new Columns(label, BINARY_DOUBLE, 0, 0, 8, 0, false, nullable);
				break;
			case Types.DATE:
				c = new Columns(label, DATE, 0, 0, 7, 0, false, nullable);
				break;
			case Types.TIMESTAMP:
				// Oracle DATE is H2's TIMESTAMP(0)
				if (s == 0)
					c = new Columns(label, DATE, 0, 0, 7, 0, false, nullable);
				else
					c = new Columns(label, TIMESTAMP, 0, s, 11, 0, false, nullable);
				break;
			case Types.TIMESTAMP_WITH_TIMEZONE:
				if (domain != null && domain.startsWith("ORA_TSLTZ"))
					c = new Columns(label, TIMESTAMP_LTZ, 0, s, 11, 0, false, nullable);
				else
					c = new Columns(label, TIMESTAMP_TZ, 0, s, 13, 0, false, nullable);
				break;
			default:
				String tn = md.getColumnTypeName(i);
				if (tn.startsWith("INTERVAL YEAR") || tn.equals("INTERVAL MONTH"))
					c = new Columns(label, INTERVAL_YM, Math.min(p, 9), 0, 5, 0, false, nullable);
				else if (tn.startsWith("INTERVAL DAY") || tn.startsWith("INTERVAL HOUR") || tn.startsWith("INTERVAL MINUTE")
				    || tn.startsWith("INTERVAL SECOND"))
					c = new Columns(label, INTERVAL_DS, Math.min(p, 9), Math.min(s, 9), 11, 0, false, nullable);
				else // anything else (TIME, UUID, JSON, ...) as its text
					c = new Columns(label, VARCHAR2, 0, 0, 4000, 1000, false, nullable);
			}
			cols[i - 1] = c;
		}
		return cols;
	}

	/** The domain of a result column that is a plain table column, else null. */
	private static String domain(Connection h2, ResultSetMetaData md, int i) throws SQLException
	{
		String table = md.getTableName(i);
		if (table == null || table.isEmpty())
			return null;
		try (PreparedStatement ps = h2.prepareStatement("SELECT DOMAIN_NAME FROM INFORMATION_SCHEMA.COLUMNS"
		    + " WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? AND COLUMN_NAME = ?")) {
			ps.setString(1, md.getSchemaName(i));
			ps.setString(2, table);
			ps.setString(3, md.getColumnName(i));
			try (ResultSet r = ps.executeQuery()) {
				return r.next() ? r.getString(1) : null;
			}
		}
	}

	/** Writes the describe entry ColumnsRequest.readColumnDescriptor reads (TTC version 6). */
	void writeDescriptor(TtcOut o)
	{
		writeDescriptor(o, Session.TTC_VERSION);
	}

	/** The describe entry at a TTC version: its last fields depend on it. */
	void writeDescriptor(TtcOut o, int ttcVersion)
	{
		boolean character = type == VARCHAR2 || type == CHAR || type == LONG || type == CLOB;
		o.u8(type).u8(0).u8(precision);
		if (type == NUMBER || type == TIMESTAMP || type == TIMESTAMP_TZ || type == INTERVAL_DS || type == TIMESTAMP_LTZ)
			o.sb(scale);
		else
			o.u8(scale);
		o.sb(byteLength).sb(0).sb(0); // max length, two zeros
		if (oid == null)
			o.sb(0); // no length bytes
		else
			o.sb(oid.length).clr(oid); // the named type's id
		o.sb(0);
		o.sb(character ? (national ? AL16UTF16 : AL32UTF8) : 0);
		o.u8(character ? (national ? 2 : 1) : 0);
		o.sb(charLength);
		o.u8(nullable ? 1 : 0).u8(0);
		byte[] n = name.getBytes(StandardCharsets.UTF_8);
		o.sb(n.length).clr(n);
		ObjectTypes.text(o, owner);
		ObjectTypes.text(o, typeName);
		if (ttcVersion == 0 || ttcVersion >= 3)
			o.sb(0); // TTC >= 3, and TTC 0 from a server of 10g on
		if (ttcVersion >= 6)
			o.sb(0); // TTC >= 6
	}

	/** Whether a value of this column is followed by the B2 0 trailer (not for LONG / LONG RAW). */
	boolean trailer()
	{
		return type != LONG && type != LONG_RAW;
	}

	/** The wire bytes of column i of the current row; null for NULL. */
	byte[] value(ResultSet rs, int i, int charset) throws SQLException
	{
		switch (type) {
		case VARCHAR2:
		case CHAR:
		case LONG: {
			String s = rs.getString(i);
			if (s == null)
				return null;
			byte[] b = bytes(s, national ? AL16UTF16 : charset);
			if (type != LONG && b.length > byteLength) // cannot happen for checked columns
				b = java.util.Arrays.copyOf(b, byteLength);
			return b.length == 0 ? null : b;
		}
		case RAW:
		case LONG_RAW: {
			byte[] b = rs.getBytes(i);
			return b == null || b.length == 0 ? null : b;
		}
		case NUMBER: {
			BigDecimal d;
			Object o = rs.getObject(i);
			if (o == null)
				return null;
			if (o instanceof Boolean)
				d = ((Boolean) o) ? BigDecimal.ONE : BigDecimal.ZERO;
			else if (o instanceof Double || o instanceof Float)
				d = BigDecimal.valueOf(((Number) o).doubleValue());
			else
				d = rs.getBigDecimal(i);
			return number(d);
		}
		case BINARY_FLOAT: {
			float f = rs.getFloat(i);
			if (rs.wasNull())
				return null;
			int bits = Float.floatToIntBits(f);
			bits = bits >= 0 ? bits | 0x80000000 : ~bits;
			return new byte[] { (byte) (bits >> 24), (byte) (bits >> 16), (byte) (bits >> 8), (byte) bits };
		}
		case BINARY_DOUBLE: {
			double f = rs.getDouble(i);
			if (rs.wasNull())
				return null;
			long bits = Double.doubleToLongBits(f);
			bits = bits >= 0 ? bits | 0x8000000000000000L : ~bits;
			byte[] b = new byte[8];
			for (int k = 7; k >= 0; k--, bits >>>= 8)
				b[k] = (byte) bits;
			return b;
		}
		case DATE: {
			Object o = rs.getObject(i);
			if (o == null)
				return null;
			LocalDateTime t = o instanceof java.sql.Date ? ((java.sql.Date) o).toLocalDate().atStartOfDay()
			    : rs.getObject(i, LocalDateTime.class);
			return dateTime(t, false);
		}
		case TIMESTAMP: {
			LocalDateTime t = rs.getObject(i, LocalDateTime.class);
			return t == null ? null : dateTime(t, true);
		}
		case TIMESTAMP_LTZ: {
			// stored with its offset; sent in the database time zone (DBTIMEZONE, UTC)
			OffsetDateTime t = rs.getObject(i, OffsetDateTime.class);
			return t == null ? null : dateTime(t.withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime(), true);
		}
		case TIMESTAMP_TZ: {
			OffsetDateTime t = rs.getObject(i, OffsetDateTime.class);
			if (t == null)
				return null;
			byte[] b = java.util.Arrays.copyOf(dateTime(t.withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime(), false), 13);
			putInt(b, 7, t.getNano());
			int offset = t.getOffset().getTotalSeconds() / 60;
			b[11] = (byte) (offset / 60 + 20);
			b[12] = (byte) (offset % 60 + 60);
			return b;
		}
		case INTERVAL_YM: {
			Interval v = (Interval) rs.getObject(i);
			if (v == null)
				return null;
			byte[] b = new byte[5];
			putInt(b, 0, (int) v.getYears() + 0x80000000);
			b[4] = (byte) (v.getMonths() + 60);
			return b;
		}
		case ROWID: { // not a byte string: 01, object, file, 00, block, row (RowIdValue.readValue)
			long row = rs.getLong(i);
			return rs.wasNull() ? null : new TtcOut().u8(1).sb(1).sb(1).u8(0).sb(row).sb(0).bytes();
		}
		case INTERVAL_DS: {
			Interval v = (Interval) rs.getObject(i);
			if (v == null)
				return null;
			byte[] b = new byte[11];
			putInt(b, 0, (int) v.getDays() + 0x80000000);
			b[4] = (byte) (v.getHours() + 60);
			b[5] = (byte) (v.getMinutes() + 60);
			b[6] = (byte) (v.getSeconds() + 60);
			putInt(b, 7, (int) v.getNanosOfSecond() + 0x80000000);
			return b;
		}
		case ObjectTypes.NAMED:
			return ObjectTypes.value(this, rs, i);
		default:
			throw new IllegalStateException("type " + type);
		}
	}

	private static void putInt(byte[] b, int off, int v)
	{
		b[off] = (byte) (v >> 24);
		b[off + 1] = (byte) (v >> 16);
		b[off + 2] = (byte) (v >> 8);
		b[off + 3] = (byte) v;
	}

	/** DATE (7 bytes) or TIMESTAMP (11 bytes; 7 when the fraction is 0) bytes. */
	static byte[] dateTime(LocalDateTime t, boolean fraction)
	{
		int year = t.getYear();
		int nanos = t.getNano();
		byte[] b = new byte[fraction && nanos != 0 ? 11 : 7];
		b[0] = (byte) (year / 100 + 100);
		b[1] = (byte) (year % 100 + 100);
		b[2] = (byte) t.getMonthValue();
		b[3] = (byte) t.getDayOfMonth();
		b[4] = (byte) (t.getHour() + 1);
		b[5] = (byte) (t.getMinute() + 1);
		b[6] = (byte) (t.getSecond() + 1);
		if (b.length == 11)
			putInt(b, 7, nanos);
		return b;
	}

	/** Oracle NUMBER bytes: exponent byte, base-100 digits (+1; negative: 101 - d and a 102 terminator). */
	static byte[] number(BigDecimal v)
	{
		if (v.signum() == 0)
			return new byte[] { (byte) 0x80 };
		boolean negative = v.signum() < 0;
		v = v.abs().round(new MathContext(38)).stripTrailingZeros();
		String digits = v.unscaledValue().toString();
		int intDigits = digits.length() - v.scale(); // digits before the decimal point (may be <= 0)
		if (Math.floorMod(intDigits, 2) != 0) {
			digits = "0" + digits;
			intDigits++;
		}
		if (digits.length() % 2 != 0)
			digits = digits + "0";
		int pairs = digits.length() / 2;
		int exponent = intDigits / 2 - 1; // intDigits is even here
		byte[] b = new byte[1 + pairs + (negative && pairs < 20 ? 1 : 0)];
		b[0] = (byte) (negative ? 62 - exponent : 193 + exponent);
		for (int k = 0; k < pairs; k++) {
			int d = Integer.parseInt(digits.substring(2 * k, 2 * k + 2));
			b[1 + k] = (byte) (negative ? 101 - d : d + 1);
		}
		if (negative && pairs < 20)
			b[b.length - 1] = 102;
		return b;
	}
}
