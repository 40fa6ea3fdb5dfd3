/*
 * Stand-in for an Oracle database server (test support, not part of the driver): the bind
 * variables of an execute call, decoded from the driver's bind definitions and bind row, given to
 * H2 as parameters, and the OUT values of a PL/SQL call sent back.
 */
package stubs.oracle;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The binds of one execute: per bind (in order) its Oracle type, charset, value and direction. */
class Binds
{
	final int[] types, charsets;
	final Object[] values;
	/** Binds the statement assigns (the target of ":n := ..." in a PL/SQL block). */
	final boolean[] out;
	/** The encoded OUT values (null = NULL), sent by reply. */
	final byte[][] outValues;

	private Binds(int n)
	{
		types = new int[n];
		charsets = new int[n];
		values = new Object[n];
		out = new boolean[n];
		outValues = new byte[n][];
	}

	/**
	 * The rest of an execute request (ExecuteMessage.write) after the prefetch count: 5 zero bytes,
	 * UB last-packet flag, 5 zero bytes, the bind definitions; then the bind row (RowDataMessage
	 * code 7: per bind its value as BindValue.writeTo writes it; a bind without one sends 00).
	 */
	static Binds read(TtcIn in, int count)
	{
		in.skip(5);
		in.ub();
		in.skip(5);
		Binds b = new Binds(count);
		for (int i = 0; i < count; i++) {
			b.types[i] = in.u8();
			in.u8(); // 1 (3 for a named type)
			in.u8(); // precision
			in.ub(); // 0
			in.ub(); // max length in bytes
			in.skip(2);
			if (b.types[i] == ObjectTypes.NAMED)
				ObjectTypes.definition(in);
			else
				in.skip(2);
			b.charsets[i] = in.ubInt();
			in.u8(); // form of use
			in.u8(); // 0 (TTC version >= 1)
		}
		if (!in.more() || in.u8() != 7)
			throw new IllegalStateException("no bind row");
		for (int i = 0; i < count; i++) {
			if (b.types[i] == Columns.CLOB || b.types[i] == Columns.BLOB)
				in.ub(); // a LOB: the locator's length, then the locator (BindValue.writeTo)
			b.values[i] = b.types[i] == ObjectTypes.NAMED ? ObjectTypes.bindValue(in) : decode(b.types[i], b.charsets[i], in.clr());
		}
		return b;
	}

	/** A bind value as the driver encodes it (empty = NULL). */
	static Object decode(int type, int charset, byte[] v)
	{
		if (v.length == 0)
			return null;
		switch (type) {
		case Columns.VARCHAR2:
		case Columns.CHAR:
		case Columns.LONG: // a character stream
			return Columns.text(v, charset);
		case Columns.NUMBER:
		case 6: // VARNUM
			return number(v).stripTrailingZeros();
		case Columns.BINARY_FLOAT: {
			int bits = (int) bits(v, 4);
			return Float.intBitsToFloat(bits < 0 ? bits & 0x7FFFFFFF : ~bits);
		}
		case Columns.BINARY_DOUBLE: {
			long bits = bits(v, 8);
			return Double.longBitsToDouble(bits < 0 ? bits & 0x7FFFFFFFFFFFFFFFL : ~bits);
		}
		case Columns.DATE:
		case Columns.TIMESTAMP:
			return LocalDateTime.of((v[0] & 0xFF) * 100 + (v[1] & 0xFF) - 10100, v[2], v[3], v[4] - 1, v[5] - 1, v[6] - 1,
			    v.length >= 11 ? (int) bits(java.util.Arrays.copyOfRange(v, 7, 11), 4) : 0);
		case Columns.RAW:
		case Columns.LONG_RAW: // a binary stream
		case Columns.CLOB: // the locator (Lobs)
		case Columns.BLOB:
			return v;
		default:
			throw new IllegalStateException("bind type " + type);
		}
	}

	private static long bits(byte[] v, int n)
	{
		long bits = 0;
		for (int i = 0; i < n; i++)
			bits = (bits << 8) | (v[i] & 0xFF);
		return n == 4 ? (int) bits : bits;
	}

	/** Oracle NUMBER bytes (Columns.number) as a BigDecimal, the scale as the digits give it (also DirectPath). */
	static BigDecimal number(byte[] v)
	{
		int first = v[0] & 0xFF;
		if (first == 0x80)
			return BigDecimal.ZERO;
		boolean negative = (first & 0x80) == 0;
		int exponent = negative ? 62 - first : first - 193;
		int end = negative && (v[v.length - 1] & 0xFF) == 102 ? v.length - 1 : v.length;
		BigInteger mantissa = BigInteger.ZERO;
		for (int i = 1; i < end; i++)
			mantissa = mantissa.multiply(BigInteger.valueOf(100)).add(BigInteger.valueOf(negative ? 101 - (v[i] & 0xFF) : (v[i] & 0xFF) - 1));
		BigDecimal d = new BigDecimal(mantissa, -2 * (exponent - (end - 2)));
		return negative ? d.negate() : d;
	}

	private static final Pattern PLACEHOLDER = Pattern.compile(":(\\d+)");
	private static final Pattern OUT_ARGUMENT = Pattern.compile("P(\\d+)");
	private static final Pattern ASSIGN = Pattern.compile("(?s):(\\d+)\\s*:=\\s*(.*)");

	/**
	 * The statement prepared on H2 with the values set: each :n (outside quotes) becomes a '?'
	 * given the value of bind n. A LOB bind gives the LOB's value, but a CALL (a PL/SQL routine such
	 * as DBMS_LOB.INSTR) gets the locator itself.
	 */
	PreparedStatement prepare(Sql sql, String text) throws SQLException
	{
		List<Integer> order = new ArrayList<>();
		StringBuilder h2Sql = new StringBuilder();
		int i = 0;
		while (i < text.length()) {
			char ch = text.charAt(i);
			int j = i + 1;
			if (ch == '\'' || ch == '"') {
				j = text.indexOf(ch, i + 1);
				j = j < 0 ? text.length() : j + 1;
				h2Sql.append(text, i, j);
			} else {
				Matcher m = PLACEHOLDER.matcher(text).region(i, text.length());
				if (ch == ':' && m.lookingAt()) {
					order.add(Integer.parseInt(m.group(1)) - 1);
					h2Sql.append('?');
					j = m.end();
				} else
					h2Sql.append(ch);
			}
			i = j;
		}
		PreparedStatement ps = sql.h2.prepareStatement(Sql.Types.translate(sql.h2, h2Sql.toString()));
		for (int k = 0; k < order.size(); k++) {
			int n = order.get(k);
			if (n >= values.length)
				throw new SQLException("not all variables bound", "07000", 1008);
			if (values[n] == null)
				ps.setNull(k + 1, sqlType(types[n]));
			else if ((types[n] == Columns.CLOB || types[n] == Columns.BLOB) && !text.startsWith("CALL "))
				ps.setObject(k + 1, emptyClob(sql, Lobs.read(sql.h2, Lobs.lob((byte[]) values[n]), null)));
			else
				ps.setObject(k + 1, values[n]);
		}
		return ps;
	}

	/** An empty CLOB's text as an empty Clob: H2 in Oracle mode stores '' as NULL, and an empty LOB is no NULL. */
	private static Object emptyClob(Sql sql, Object value) throws SQLException
	{
		return "".equals(value) ? sql.h2.createClob() : value;
	}

	private static int sqlType(int type)
	{
		switch (type) {
		case Columns.BINARY_FLOAT:
			return Types.REAL;
		case Columns.BINARY_DOUBLE:
			return Types.DOUBLE;
		case Columns.DATE:
		case Columns.TIMESTAMP:
			return Types.TIMESTAMP;
		case Columns.RAW:
		case Columns.LONG_RAW:
			return Types.VARBINARY;
		case Columns.CLOB:
			return Types.CLOB;
		case Columns.BLOB:
			return Types.BLOB;
		case Columns.NUMBER:
		case 6:
			return Types.NUMERIC;
		default:
			return Types.VARCHAR;
		}
	}

	/**
	 * A PL/SQL block "[:n :=] name (args)" (OracleSqlSyntax.buildPlsqlBlock) run as H2's CALL of
	 * the function of that name; bind n, if any, gets the result: a REF CURSOR (type 102) the rows
	 * the function returns, as a new cursor of the session; else the first value of its result.
	 * Without a target it is a procedure: the first row it returns sets its OUT and IN OUT
	 * arguments, column Pk (H2's name of parameter k) argument k when that is a bind.
	 */
	void call(Sql sql, String body) throws SQLException
	{
		Matcher m = ASSIGN.matcher(body);
		int target = m.matches() ? Integer.parseInt(m.group(1)) - 1 : -1;
		PreparedStatement ps = prepare(sql, "CALL " + (target < 0 ? body : m.group(2)));
		boolean rows = ps.execute();
		ResultSet rs = rows ? ps.getResultSet() : null;
		if (target < 0 && rs != null && rs.next()) {
			String[] args = body.substring(body.indexOf('(') + 1, body.lastIndexOf(')')).split(",");
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
				Matcher p = OUT_ARGUMENT.matcher(rs.getMetaData().getColumnLabel(i));
				int k = p.matches() ? Integer.parseInt(p.group(1)) - 1 : -1;
				Matcher bind = PLACEHOLDER.matcher(k >= 0 && k < args.length ? args[k].trim() : "");
				if (bind.matches()) {
					int n = Integer.parseInt(bind.group(1)) - 1;
					out[n] = true;
					outValues[n] = encode(types[n], charsets[n], rs, i);
				}
			}
		}
		if (target < 0 || target >= values.length) {
			ps.close();
			return;
		}
		out[target] = true;
		if (types[target] == 102) { // REF CURSOR: the rows stay open on a cursor of their own
			Sql.Cursor c = new Sql.Cursor();
			c.statement = ps;
			c.rows = rs;
			c.columns = Columns.describe(rs.getMetaData(), sql.h2);
			c.describe = true;
			int id = sql.nextCursor++;
			sql.cursors.put(id, c);
			outValues[target] = id < 256 ? new byte[] { (byte) id } : new byte[] { (byte) (id >> 8), (byte) id };
			return;
		}
		try {
			outValues[target] = rs != null && rs.next() ? encode(types[target], charsets[target], rs, 1) : null;
		} finally {
			ps.close();
		}
	}

	/** Column i of the current row as a value of the bind's type (Columns.value formats). */
	private static byte[] encode(int type, int charset, ResultSet rs, int i) throws SQLException
	{
		byte[] b;
		switch (type) {
		case Columns.VARCHAR2:
		case Columns.CHAR: {
			String s = rs.getString(i);
			b = s == null ? null : Columns.bytes(s, charset);
			break;
		}
		case Columns.BINARY_FLOAT: {
			int bits = Float.floatToIntBits(rs.getFloat(i));
			bits = bits >= 0 ? bits | 0x80000000 : ~bits;
			b = java.nio.ByteBuffer.allocate(4).putInt(bits).array();
			break;
		}
		case Columns.BINARY_DOUBLE: {
			long bits = Double.doubleToLongBits(rs.getDouble(i));
			bits = bits >= 0 ? bits | 0x8000000000000000L : ~bits;
			b = java.nio.ByteBuffer.allocate(8).putLong(bits).array();
			break;
		}
		case Columns.DATE:
		case Columns.TIMESTAMP: {
			LocalDateTime t = rs.getObject(i, LocalDateTime.class);
			b = t == null ? null : Columns.dateTime(t, type == Columns.TIMESTAMP);
			break;
		}
		case Columns.RAW:
			b = rs.getBytes(i);
			break;
		default: { // NUMBER
			BigDecimal d = rs.getBigDecimal(i);
			b = d == null ? null : Columns.number(d);
		}
		}
		return rs.wasNull() ? null : b;
	}

	/**
	 * After the return values: when the statement assigned binds, code 11 (RowDescriptorMessage:
	 * u8 count, B2 count, B2 0, four B2 0, a direction byte per bind: 0x10 OUT, 0x20 IN) and code 7
	 * with the OUT values (RowDataMessage.read): a REF CURSOR first u8 0, B4 0, an empty byte
	 * string; each value as the column value of its type, then B2 0 and B4 0.
	 */
	void reply(TtcOut o)
	{
		int n = values.length;
		boolean any = false;
		for (boolean b : out)
			any |= b;
		if (!any)
			return;
		o.u8(11).u8(n).sb(n).sb(0).sb(0).sb(0).sb(0).sb(0);
		for (int i = 0; i < n; i++)
			o.u8(out[i] ? 0x10 : 0x20);
		o.u8(7);
		for (int i = 0; i < n; i++) {
			if (!out[i])
				continue;
			if (types[i] == 102)
				o.u8(0).sb(0).u8(0);
			o.clr(outValues[i]).sb(0).sb(0);
		}
	}

	/** Runs text with the binds' values (Sql.execute, its binds set for the call). */
	static int execute(Sql sql, Binds binds, int id, String text) throws Sql.OraError
	{
		sql.binds = binds;
		try {
			return sql.execute(id, text);
		} finally {
			sql.binds = null;
		}
	}

	/** A REF CURSOR's first fetch: its describe (code 16) before its rows. */
	static void describe(Sql.Cursor c, TtcOut o)
	{
		if (!c.describe)
			return;
		c.describe = false;
		o.u8(16).sb(c.columns.length);
		for (Columns col : c.columns)
			col.writeDescriptor(o);
	}
}
