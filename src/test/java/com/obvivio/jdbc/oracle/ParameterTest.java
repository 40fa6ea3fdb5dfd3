/*
 * Tests parameter binding through PreparedStatement and CallableStatement: every bindable Java
 * type, re-execution with new values, batches, function and procedure calls, REF CURSOR output,
 * streams into LONG and LOB columns, setObject conversions, and the driver's own checks on unset
 * or out-of-range parameters. The public static methods at the top are Java bodies that tests
 * register on the H2 server with CREATE ALIAS, so they must stay public static and keep their
 * signatures. Two tests open their own connection through DriverManager with extra URL options
 * that switch sendFloatParametersAsString and refCursorSupport.
 */
package com.obvivio.jdbc.oracle;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.TimeZone;
import org.junit.Test;

public class ParameterTest
{
	/** H2 functions the tests create through the driver (CREATE ALIAS). */
	public static Integer twice(Integer x)
	{
		// Null in gives null out, which callReturnsTheFunctionsValue uses to check wasNull.
		return x == null ? null : 2 * x;
	}

	public static ResultSet upTo(java.sql.Connection h2, int n) throws SQLException
	{
		// H2 passes its own connection as the first argument when the method declares a Connection
		// there. The rows are n = 1..n with name 'r' || n, so n = 2 gives (1, 'r1') and (2, 'r2').
		// The statement stays open because its result set is handed back to the caller.
		PreparedStatement ps = h2.prepareStatement("select x as n, 'r' || x as name from system_range(1, ?)");
		ps.setInt(1, n);
		return ps.executeQuery();
	}

	/**
	 * A procedure (n IN NUMBER, s OUT VARCHAR2, d IN OUT DATE, t IN OUT TIMESTAMP, m OUT NUMBER):
	 * the stand-in's convention (README) sets OUT arguments from the columns P2 ... of its row.
	 */
	public static ResultSet shift(BigDecimal n, String s, Timestamp d, Timestamp t, BigDecimal m)
	{
		// Columns P2 to P5 match OUT parameters 2 to 5. Parameter 1 is input only and has no
		// column.
		org.h2.tools.SimpleResultSet rs = new org.h2.tools.SimpleResultSet();
		rs.addColumn("P2", Types.VARCHAR, 20, 0);
		rs.addColumn("P3", Types.TIMESTAMP, 0, 0);
		rs.addColumn("P4", Types.TIMESTAMP, 0, 0);
		rs.addColumn("P5", Types.NUMERIC, 20, 0);
		// With n = 3 the row is "n=3", d moved by 3 days (86400000 ms each), t moved by 3 seconds,
		// and 3 × 3 = 9, exactly as asserted at 425 to 428.
		if (n != null) // H2 also calls it with nulls, for its columns
			rs.addRow("n=" + n, new Timestamp(d.getTime() + n.longValue() * 86400000L),
			    new Timestamp(t.getTime() + n.longValue() * 1000L), n.multiply(n));
		// When n is null the result has its columns but no row.
		return rs;
	}

	@Test
	public void insertOfEveryBindableTypeReadsBackEqual() throws Exception
	{
		Date date = Date.valueOf("2024-03-05");
		Time time = Time.valueOf("10:11:12");
		Timestamp ts = Timestamp.valueOf("2024-03-05 10:11:12.123456");
		// (byte) 0xFF is -1, which checks that a byte value above 127 survives.
		byte[] bytes = { 1, 2, (byte) 0xFF };
		try (Connection c = StandIn.connect(); Statement s = c.createStatement()) {
			s.executeUpdate("create table p_types (i number(10), l number(19), bd number(12,3), d binary_double,"
			    + " f binary_float, s varchar2(20), b raw(10), dt date, tm date, ts timestamp(6), o number)");
			try (PreparedStatement ps = c.prepareStatement("insert into p_types values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
				ps.setInt(1, -42);
				ps.setLong(2, 1234567890123L);
				ps.setBigDecimal(3, new BigDecimal("-2.75"));
				ps.setDouble(4, 2.25);
				ps.setFloat(5, 1.5f);
				ps.setString(6, "h\u00e9llo");
				ps.setBytes(7, bytes);
				ps.setDate(8, date);
				ps.setTime(9, time);
				ps.setTimestamp(10, ts);
				// An Integer through setObject leaves the choice of binding type to the driver,
				// and it must still land in a NUMBER column.
				ps.setObject(11, 7);
				assertEquals(1, ps.executeUpdate());
				// The second row binds setNull with VARCHAR for every column, including numeric,
				// raw and date ones, so the type hint does not have to match the column.
				for (int i = 1; i <= 11; i++)
					ps.setNull(i, Types.VARCHAR);
				// An untyped setObject(null) replaces the setNull on column 11.
				ps.setObject(11, null);
				assertEquals(1, ps.executeUpdate());
			}
			// The all-null row has a null i, so "nulls last" puts the -42 row first.
			try (ResultSet rs = s.executeQuery("select * from p_types order by i nulls last")) {
				assertTrue(rs.next());
				assertEquals(-42, rs.getInt(1));
				assertEquals(1234567890123L, rs.getLong(2));
				assertEquals(new BigDecimal("-2.75"), rs.getBigDecimal(3));
				assertEquals(2.25, rs.getDouble(4), 0);
				assertEquals(1.5f, rs.getFloat(5), 0);
				assertEquals("h\u00e9llo", rs.getString(6));
				assertArrayEquals(bytes, rs.getBytes(7));
				assertEquals(date, rs.getDate(8));
				assertEquals(time, rs.getTime(9));
				assertEquals(ts, rs.getTimestamp(10));
				assertEquals(7, rs.getInt(11));
				assertTrue(rs.next());
				for (int i = 1; i <= 11; i++) {
					assertNull(rs.getObject(i));
					assertTrue(rs.wasNull());
				}
			}
			// Writing and reading with the same Calendar must give back the same Date, whatever
			// zone adjustment the driver applies.
			Calendar la = Calendar.getInstance(TimeZone.getTimeZone("America/Los_Angeles"));
			try (PreparedStatement ps = c.prepareStatement("update p_types set dt = ? where i = -42")) {
				ps.setDate(1, date, la);
				assertEquals(1, ps.executeUpdate());
			}
			try (ResultSet rs = s.executeQuery("select dt from p_types where i = -42")) {
				assertTrue(rs.next());
				assertEquals(date, rs.getDate(1, la));
			}
		}
	}

	@Test
	public void selectWithAWhereParameterRunsAgainWithAnotherValue() throws Exception
	{
		try (Connection c = StandIn.connect(); Statement s = c.createStatement()) {
			s.executeUpdate("create table p_where (id number(5), grp varchar2(5))");
			s.executeUpdate("insert into p_where values (1, 'a')");
			s.executeUpdate("insert into p_where values (2, 'b')");
			s.executeUpdate("insert into p_where values (3, 'a')");
			// One prepared statement is executed twice. 'a' matches ids 1 and 3, and 'b' matches
			// only id 2.
			try (PreparedStatement ps = c.prepareStatement("select id from p_where where grp = ? order by id")) {
				ps.setString(1, "a");
				try (ResultSet rs = ps.executeQuery()) {
					assertTrue(rs.next());
					assertEquals(1, rs.getInt(1));
					assertTrue(rs.next());
					assertEquals(3, rs.getInt(1));
					assertFalse(rs.next());
				}
				ps.setString(1, "b");
				try (ResultSet rs = ps.executeQuery()) {
					assertTrue(rs.next());
					assertEquals(2, rs.getInt(1));
					assertFalse(rs.next());
				}
			}
		}
	}

	@Test
	public void executeBatchInsertsTheRowsAndReturnsTheirCounts() throws Exception
	{
		try (Connection c = StandIn.connect(); Statement s = c.createStatement()) {
			s.executeUpdate("create table p_batch (id number(5), v varchar2(5))");
			try (PreparedStatement ps = c.prepareStatement("insert into p_batch values (?, ?)")) {
				for (int i = 1; i <= 3; i++) {
					ps.setInt(1, i);
					ps.setString(2, "v" + i);
					ps.addBatch();
				}
				// Each of the three batched inserts reports a count of 1.
				assertArrayEquals(new int[] { 1, 1, 1 }, ps.executeBatch());
			}
			// Ids 1 to 3 were batched, so the count is 3 and the sum is 1 + 2 + 3 = 6.
			try (ResultSet rs = s.executeQuery("select count(*), sum(id) from p_batch where v like 'v%'")) {
				assertTrue(rs.next());
				assertEquals(3, rs.getInt(1));
				assertEquals(6, rs.getInt(2));
			}
		}
	}

	@Test
	public void callReturnsTheFunctionsValue() throws Exception
	{
		try (Connection c = StandIn.connect(); Statement s = c.createStatement()) {
			// H2's CREATE ALIAS ... FOR takes the quoted "class.method" name. "if not exists"
			// keeps it from failing when the alias is already defined.
			s.execute("create alias if not exists twice for \"" + ParameterTest.class.getName() + ".twice\"");
			try (CallableStatement cs = c.prepareCall("{? = call twice(?)}")) {
				cs.registerOutParameter(1, Types.INTEGER);
				cs.setInt(2, 21);
				cs.execute();
				// twice(21) = 42.
				assertEquals(42, cs.getInt(1));
				assertFalse(cs.wasNull());
				cs.setNull(2, Types.INTEGER);
				cs.execute();
				// After setNull the function returns null. getInt then yields 0, so only wasNull
				// tells a SQL null apart from zero.
				assertEquals(0, cs.getInt(1));
				assertTrue(cs.wasNull());
			}
		}
	}

	@Test
	public void procedureOutAndInOutParametersComeBack() throws Exception
	{
		try (Connection c = StandIn.connect(); Statement s = c.createStatement()) {
			s.execute("create alias if not exists shift for \"" + ParameterTest.class.getName() + ".shift\"");
			try (CallableStatement cs = c.prepareCall("{call shift(?, ?, ?, ?, ?)}")) {
				// Parameters 3 and 4 are both set and registered, which makes them IN OUT.
				// Parameters 2 and 5 are only registered, which makes them OUT.
				cs.setInt(1, 3);
				cs.registerOutParameter(2, Types.VARCHAR);
				cs.setDate(3, Date.valueOf("2024-03-05"));
				cs.registerOutParameter(3, Types.DATE);
				cs.setTimestamp(4, Timestamp.valueOf("2024-03-05 10:11:12.5"));
				cs.registerOutParameter(4, Types.TIMESTAMP);
				cs.registerOutParameter(5, Types.NUMERIC);
				cs.execute();
				assertEquals("n=3", cs.getString(2));
				assertEquals(Date.valueOf("2024-03-08"), cs.getDate(3));
				assertEquals(Timestamp.valueOf("2024-03-05 10:11:15.5"), cs.getTimestamp(4));
				assertEquals(9, cs.getInt(5));
				assertFalse(cs.wasNull());
			}
		}
	}

	@Test
	public void refCursorRowsReadThroughGetObjectAndGetResultSet() throws Exception
	{
		try (Connection c = StandIn.connect(); Statement s = c.createStatement()) {
			s.execute("create alias if not exists up_to for \"" + ParameterTest.class.getName() + ".upTo\"");
			try (CallableStatement cs = c.prepareCall("{? = call up_to(?)}")) {
				// Registering REF_CURSOR as the output makes execute return true. getObject(1) and
				// getResultSet must then return the same ResultSet.
				cs.registerOutParameter(1, Types.REF_CURSOR);
				cs.setInt(2, 12);
				assertTrue(cs.execute());
				ResultSet rs = (ResultSet) cs.getObject(1);
				assertSame(rs, cs.getResultSet());
				for (int i = 1; i <= 12; i++) {
					assertTrue(rs.next());
					// The label N comes from "x as n", upper-cased by the server.
					assertEquals(i, rs.getInt("N"));
					assertEquals("r" + i, rs.getString(2));
				}
				assertFalse(rs.next());
			}
		}
	}

	@Test
	public void streamsArriveWholeInLongVarcharAndLobColumns() throws Exception
	{
		StringBuilder sb = new StringBuilder();
		// Appends "0 1 2 ..." until the text reaches at least 9000 characters.
		for (int i = 0; sb.length() < 9000; i++)
			sb.append(i).append(' ');
		String text = sb.toString();
		byte[] bytes = new byte[9000];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) i;
		try (Connection c = StandIn.connect(); Statement s = c.createStatement()) {
			s.executeUpdate("create table p_chars (l long, v varchar2(10), cl clob, a varchar2(10), o clob, t clob, c2 clob, n nclob, nc nvarchar2(10))");
			s.executeUpdate("create table p_bytes (lr long raw, b blob, o blob, t blob, b2 blob)");
			try (PreparedStatement ps = c.prepareStatement("insert into p_chars values (?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
				ps.setCharacterStream(1, new java.io.StringReader(text));
				// The length of 3 limits what is read from the reader, so only "abc" is stored, as
				// 491 expects.
				ps.setCharacterStream(2, new java.io.StringReader("abcdefgh"), 3);
				ps.setCharacterStream(3, new java.io.StringReader(text), (long) text.length());
				// An ASCII byte stream written into a VARCHAR2 column must read back as the same
				// text.
				ps.setAsciiStream(4, new java.io.ByteArrayInputStream("ascii".getBytes("US-ASCII")));
				ps.setObject(5, new java.io.StringReader(text));
				ps.setObject(6, new java.io.StringReader(text), java.sql.Types.LONGVARCHAR);
				ps.setClob(7, new java.io.StringReader(text));
				// Only the first 4 characters are stored, as 497 checks.
				ps.setNClob(8, new java.io.StringReader(text), 4);
				ps.setNCharacterStream(9, new java.io.StringReader("nchar"));
				assertEquals(1, ps.executeUpdate());
			}
			try (PreparedStatement ps = c.prepareStatement("insert into p_bytes values (?, ?, ?, ?, ?)")) {
				ps.setBinaryStream(1, new java.io.ByteArrayInputStream(bytes));
				// The stored value must hold 5000 of the 9000 bytes. Streams bound without a
				// length must arrive whole.
				ps.setBinaryStream(2, new java.io.ByteArrayInputStream(bytes), 5000L);
				ps.setObject(3, new java.io.ByteArrayInputStream(bytes));
				// Here the last setObject argument is a length, so only 5 bytes are stored.
				ps.setObject(4, new java.io.ByteArrayInputStream(bytes), java.sql.Types.LONGVARBINARY, 5);
				ps.setBlob(5, new java.io.ByteArrayInputStream(bytes));
				assertEquals(1, ps.executeUpdate());
			}
			try (ResultSet rs = s.executeQuery("select l, v, cl, a, o, t, c2, n, nc from p_chars")) {
				assertTrue(rs.next());
				assertEquals(text, rs.getString(1));
				assertEquals("abc", rs.getString(2));
				assertEquals(text, rs.getString(3));
				assertEquals("ascii", rs.getString(4));
				assertEquals(text, rs.getString(5));
				assertEquals(text, rs.getString(6));
				assertEquals(text, rs.getString(7));
				assertEquals(text.substring(0, 4), rs.getString(8));
				assertEquals("nchar", rs.getString(9));
			}
			try (ResultSet rs = s.executeQuery("select lr, b, o, t, b2 from p_bytes")) {
				assertTrue(rs.next());
				assertArrayEquals(bytes, rs.getBytes(1));
				assertArrayEquals(java.util.Arrays.copyOf(bytes, 5000), rs.getBytes(2));
				assertArrayEquals(bytes, rs.getBytes(3));
				assertArrayEquals(java.util.Arrays.copyOf(bytes, 5), rs.getBytes(4));
				assertArrayEquals(bytes, rs.getBytes(5));
			}
		}
	}

	@Test
	public void setObjectConvertsToTheTargetTypeAndScale() throws Exception
	{
		try (Connection c = StandIn.connect(); PreparedStatement ps = c.prepareStatement("select ?, ? from dual")) {
			// 12.9 bound as INTEGER must read as "12", and 12.5678 bound as NUMERIC with scale 2
			// must read as "12.57".
			ps.setObject(1, new BigDecimal("12.9"), Types.INTEGER);
			ps.setObject(2, new BigDecimal("12.5678"), Types.NUMERIC, 2);
			try (ResultSet rs = ps.executeQuery()) {
				assertTrue(rs.next());
				assertEquals("12", rs.getString(1));
				assertEquals("12.57", rs.getString(2));
			}
		}
	}

	@Test
	public void anUnsetParameterFailsBeforeAnythingIsSent() throws Exception
	{
		try (Connection c = StandIn.connect(); Statement s = c.createStatement()) {
			s.executeUpdate("create table p_unset (a number, b number)");
			try (PreparedStatement ps = c.prepareStatement("insert into p_unset values (?, ?)")) {
				// Only parameter 2 is set. The error must name parameter 1, and the count at 542
				// shows that no row was inserted.
				ps.setInt(2, 1);
				try {
					ps.executeUpdate();
					fail();
				} catch (SQLException e) {
					assertEquals("07002", e.getSQLState()); // the driver's error, not ORA-01008
					assertTrue(e.getMessage(), e.getMessage().contains("parameter 1 "));
				}
			}
			try (ResultSet rs = s.executeQuery("select count(*) from p_unset")) {
				assertTrue(rs.next());
				assertEquals(0, rs.getInt(1));
			}
		}
	}

	@Test
	public void parameterIndexAndOutRegistrationAreChecked() throws Exception
	{
		try (Connection c = StandIn.connect(); CallableStatement cs = c.prepareCall("{? = call twice(?)}")) {
			try {
				// Index 3 is out of range on a call with two markers. At 558, parameter 2 was
				// never registered for output. Both must give SQLState 07009.
				cs.setInt(3, 1);
				fail();
			} catch (SQLException e) {
				assertEquals("07009", e.getSQLState());
			}
			try {
				cs.getInt(2);
				fail();
			} catch (SQLException e) {
				assertEquals("07009", e.getSQLState());
			}
		}
	}

	@Test
	public void floatsGoAsTextWithSendFloatParametersAsString() throws Exception
	{
		// Adds driver options to the base URL returned by StandIn.url, then logs in with an
		// explicit user and password.
		try (Connection c = DriverManager.getConnection(StandIn.url(";SID=XE;sendFloatParametersAsString=true"), "scott",
		    "tiger"); Statement s = c.createStatement()) {
			s.executeUpdate("create table p_float (f binary_float, d number)");
			try (PreparedStatement ps = c.prepareStatement("insert into p_float values (?, ?)")) {
				ps.setFloat(1, 0.1f);
				ps.setDouble(2, 0.3);
				ps.executeUpdate();
			}
			try (ResultSet rs = s.executeQuery("select f, d from p_float")) {
				assertTrue(rs.next());
				// Even when sent as text, 0.1f must read back as the same float, and 0.3 as a
				// BigDecimal equal to "0.3" with scale 1.
				assertEquals(0.1f, rs.getFloat(1), 0);
				assertEquals(new BigDecimal("0.3"), rs.getBigDecimal(2));
			}
		}
	}

	@Test
	public void withoutRefCursorSupportTheCursorIsNoResultSet() throws Exception
	{
		try (Connection c = DriverManager.getConnection(StandIn.url(";SID=XE;refCursorSupport=false"), "scott", "tiger");
		    Statement s = c.createStatement()) {
			s.execute("create alias if not exists up_to for \"" + ParameterTest.class.getName() + ".upTo\"");
			try (CallableStatement cs = c.prepareCall("{? = call up_to(?)}")) {
				cs.registerOutParameter(1, Types.REF_CURSOR);
				cs.setInt(2, 2);
				// With refCursorSupport off, the cursor is not turned into a result set: execute
				// returns false, getResultSet is null, and getObject(1) is not a ResultSet.
				assertFalse(cs.execute());
				assertNull(cs.getResultSet());
				assertFalse(cs.getObject(1) instanceof ResultSet);
			}
		}
	}
}
