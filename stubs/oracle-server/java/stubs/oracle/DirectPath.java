/*
 * Stand-in for an Oracle database server (test support, not part of the driver): the calls of a
 * bulk load. Fn 98 (ColumnsRequest) describes the table; fn 0x80 (LoadStartRequest) opens a load
 * cursor; fn 0x81 (LoadRowsRequest) brings rows in the stream RowBuffer writes; fn 0x82
 * (LoadEndRequest) finishes (2) or aborts (1) the load. The rows go into the H2 table through a
 * connection of the load's own, committed at finish and rolled back at abort.
 */
package stubs.oracle;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class DirectPath
{
	/** One load cursor: its connection, the INSERT of its columns, their types and forms of use. */
	private static class Load
	{
		Connection h2;
		PreparedStatement insert;
		int[] types, forms;
	}

	private final Session session;
	private final Map<Integer, Load> loads = new HashMap<>();
	private int nextId = 1;

	DirectPath(Session session)
	{
		this.session = session;
	}

	void call(int fn, TtcIn in, TtcOut out, Sql sql, OracleServer server, String database)
	{
		if (sql == null) {
			session.status(out, 0, 1012, "ORA-01012: not logged on", 0, 0);
			return;
		}
		try {
			if (fn == 98)
				describe(in, out, sql);
			else if (fn == 0x80)
				prepare(in, out, sql, server, database);
			else if (fn == 0x81)
				rows(in, out);
			else
				end(in, out);
		} catch (SQLException e) {
			Sql.OraError err = Sql.oracleError(e, null);
			session.status(out, 0, err.code, err.getMessage(), 0, 0);
		}
	}

	/** ColumnsRequest: u8 7, UB opcode, u8 text present, UB length, UB 2, u8 1, u8 1, the SQL text. */
	private void describe(TtcIn in, TtcOut out, Sql sql) throws SQLException
	{
		in.u8();
		in.ub();
		in.u8();
		int length = in.ubInt();
		in.ub();
		in.skip(2);
		String text = new String(in.raw(length), StandardCharsets.UTF_8);
		Columns[] columns;
		try (Statement s = sql.h2.createStatement(); ResultSet r = s.executeQuery(Sql.Types.translate(sql.h2, text))) {
			columns = Columns.describe(r.getMetaData(), sql.h2);
		}
		out.u8(8).sb(columns.length);
		for (Columns c : columns)
			c.writeDescriptor(out);
		session.status(out, 0, 0, null, 0, 0);
	}

	/** LoadStartRequest: the reply gives the cursor id and the stream version (setting directPathVersion, default 300). */
	private void prepare(TtcIn in, TtcOut out, Sql sql, OracleServer server, String database) throws SQLException
	{
		in.ub(); // keep the cursor: each load has its own here
		String schema = name(in), table = name(in);
		int n = in.ubInt();
		Load load = new Load();
		load.types = new int[n];
		load.forms = new int[n];
		StringBuilder names = new StringBuilder(), marks = new StringBuilder();
		for (int i = 0; i < n; i++) {
			names.append(i == 0 ? "" : ", ").append(Sql.quote(name(in)));
			marks.append(i == 0 ? "?" : ", ?");
			load.types[i] = in.ubInt();
			for (int k = 0; k < 4; k++)
				in.ub(); // max length, precision, scale, charset id
			load.forms[i] = in.u8();
			in.u8(); // nullable
		}
		load.h2 = Sql.open(server, database, sql.user);
		try {
			load.h2.setAutoCommit(false);
			load.insert = load.h2.prepareStatement("INSERT INTO " + (schema.isEmpty() ? "" : schema + ".") + table + " ("
			    + names + ") VALUES (" + marks + ")");
		} catch (SQLException e) {
			load.h2.close();
			throw e;
		}
		int id = nextId++;
		loads.put(id, load);
		out.u8(8).sb(id).sb(Integer.parseInt(server.settings.getProperty("directPathVersion", "300"))).sb(n);
		session.status(out, 0, 0, null, id, id);
	}

	private static String name(TtcIn in)
	{
		return in.ubInt() == 0 ? "" : new String(in.clr(), StandardCharsets.UTF_8);
	}

	/** LoadRowsRequest: UB cursor, UB stream version, UB row count, UB byte count, the rows; each row is inserted. */
	private void rows(TtcIn in, TtcOut out) throws SQLException
	{
		int id = in.ubInt(), version = in.ubInt(), count = in.ubInt();
		in.ub();
		Load load = loads.get(id);
		if (load == null) {
			session.status(out, 0, 1001, "ORA-01001: invalid cursor", id, 0);
			return;
		}
		int loaded = 0;
		try {
			for (; loaded < count; loaded++) {
				List<byte[]> values = row(in, version, load.types.length);
				for (int i = 0; i < load.types.length; i++)
					load.insert.setObject(i + 1, value(values.get(i), load.types[i], load.forms[i]));
				load.insert.executeUpdate();
			}
		} catch (SQLException e) {
			Sql.OraError err = Sql.oracleError(e, null);
			session.status(out, loaded, err.code, err.getMessage(), id, 0);
			return;
		}
		session.status(out, loaded, 0, null, id, 0);
	}

	/**
	 * One row: type byte; a 2-byte length unless the type is 12, 8 or 9; [count][values]. Type 9
	 * (split values): after the first chunk, chunks [3 more | 6 last][count][values] whose first
	 * value continues the last one. Type 8 (over 255 columns): later groups [0 | 4 last][count][values].
	 */
	private static List<byte[]> row(TtcIn in, int version, int columns)
	{
		List<byte[]> values = new ArrayList<>();
		int type = in.u8();
		if (type != 12 && type != 8 && type != 9)
			in.u16();
		int count = in.u8();
		for (int i = 0; i < count; i++)
			values.add(value(in, version));
		if (type == 9) {
			int marker;
			do {
				marker = in.u8();
				count = in.u8();
				byte[] last = values.get(values.size() - 1), rest = value(in, version);
				byte[] joined = Arrays.copyOf(last, last.length + rest.length);
				System.arraycopy(rest, 0, joined, last.length, rest.length);
				values.set(values.size() - 1, joined);
				for (int i = 1; i < count; i++)
					values.add(value(in, version));
			} while (marker == 3);
		}
		while (values.size() < columns) {
			in.u8();
			count = in.u8();
			for (int i = 0; i < count; i++)
				values.add(value(in, version));
		}
		return values;
	}

	/** Version 300: FF null, [len <= 250] or FE [2-byte len]; else FF FF null or [2-byte len]. */
	private static byte[] value(TtcIn in, int version)
	{
		int len = version == 300 ? in.u8() : in.u16();
		if (len == (version == 300 ? 0xFF : 0xFFFF))
			return null;
		return in.raw(version == 300 && len == 0xFE ? in.u16() : len);
	}

	/** A value as H2 takes it; an empty value is NULL. */
	private static Object value(byte[] b, int type, int form)
	{
		if (b == null || b.length == 0)
			return null;
		switch (type) {
		case Columns.VARCHAR2:
		case Columns.CHAR:
		case Columns.LONG:
			return new String(b, form == 2 ? StandardCharsets.UTF_16BE : StandardCharsets.UTF_8);
		case Columns.CLOB: // the database charset is of varying width, so CLOB text comes as AL16UTF16
			return new String(b, StandardCharsets.UTF_16BE);
		case Columns.RAW:
		case Columns.LONG_RAW:
		case Columns.BLOB:
			return b;
		case Columns.NUMBER:
			return Binds.number(b);
		case Columns.DATE:
		case Columns.TIMESTAMP:
		case Columns.TIMESTAMP_TZ: // the time in UTC, then the zone's hours + 20 and minutes + 60
			int nanos = b.length < 11 ? 0 : (b[7] & 0xFF) << 24 | (b[8] & 0xFF) << 16 | (b[9] & 0xFF) << 8 | b[10] & 0xFF;
			LocalDateTime t = LocalDateTime.of(((b[0] & 0xFF) - 100) * 100 + (b[1] & 0xFF) - 100, b[2], b[3], b[4] - 1, b[5] - 1,
			    b[6] - 1, nanos);
			return type != Columns.TIMESTAMP_TZ ? t
			    : t.atOffset(ZoneOffset.UTC).withOffsetSameInstant(ZoneOffset.ofHoursMinutes(b[11] - 20, b[12] - 60));
		default:
			throw new IllegalStateException("direct-path load of type " + type);
		}
	}

	/** LoadEndRequest: UB cursor, u8 operation (2 finish: commit, 1 abort: roll back). */
	private void end(TtcIn in, TtcOut out) throws SQLException
	{
		int id = in.ubInt(), operation = in.u8();
		Load load = loads.remove(id);
		if (load != null)
			try {
				if (operation == 2)
					load.h2.commit();
				else
					load.h2.rollback();
			} finally {
				load.h2.close();
			}
		session.status(out, 0, 0, null, id, 0);
	}

	/** The session ends: open loads are dropped. */
	void close()
	{
		for (Load load : loads.values())
			try {
				load.h2.close();
			} catch (SQLException e) {
				// gone
			}
		loads.clear();
	}
}
