/*
 * Reads data back through Statement, ResultSet and metadata. The tests cover multi-row queries
 * with nulls, update counts, each column type's accessors, cursor release on close, server errors,
 * maxFieldSize truncation, the text forms of time-zone and interval values, the scale of whole
 * numbers, and getTables filtering. Each test creates its own tables or uses literals from dual,
 * so every expected value can be traced by hand.
 */
package com.obvivio.jdbc.oracle;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import org.junit.Test;

public class QueryTest
{
	@Test
	public void queryReadsRowsOverSeveralFetchesWithRepeatedValues() throws Exception
	{
		try (Connection c = StandIn.connect(); Statement s = c.createStatement()) {
			s.executeUpdate("create table q_rows (id number(5), grp varchar2(10), note varchar2(20))");
			// grp is "g" plus i / 10 in integer division, giving g0 for 1 to 9, g1 for 10 to 19
			// and g2 for 20 to 25, so values repeat across rows. note is null for every third id
			// (3, 6, ...).
			for (int i = 1; i <= 25; i++)
				assertEquals(1, s.executeUpdate("insert into q_rows values (" + i + ", 'g" + (i / 10) + "', "
				    + (i % 3 == 0 ? "null" : "'n" + i + "'") + ")"));
			try (ResultSet rs = s.executeQuery("select id, grp, note from q_rows order by id")) {
				for (int i = 1; i <= 25; i++) {
					assertTrue(rs.next());
					assertEquals(i, rs.getInt(1));
					assertEquals("g" + (i / 10), rs.getString("GRP"));
					assertEquals(i % 3 == 0 ? null : "n" + i, rs.getString(3));
					// wasNull reflects the getString(3) just before it, so it must follow the same
					// every-third pattern.
					assertEquals(i % 3 == 0, rs.wasNull());
				}
				assertFalse(rs.next());
			}
			// The same Statement must run a new query after the earlier result set has been
			// closed.
			try (ResultSet rs = s.executeQuery("select 1 from dual")) {
				assertTrue(rs.next());
				assertEquals(1, rs.getInt(1));
			}
		}
	}

	@Test
	public void dmlReturnsTheRowCounts() throws Exception
	{
		try (Connection c = StandIn.connect(); Statement s = c.createStatement()) {
			s.executeUpdate("create table q_dml (id number(5), v varchar2(10))");
			assertEquals(1, s.executeUpdate("insert into q_dml values (1, 'a')"));
			assertEquals(1, s.executeUpdate("insert into q_dml values (2, 'a')"));
			assertEquals(1, s.executeUpdate("insert into q_dml values (3, 'b')"));
			// Rows 1 and 2 hold 'a', so the update count is 2.
			assertEquals(2, s.executeUpdate("update q_dml set v = 'c' where v = 'a'"));
			// execute returns false for a delete. The count, ids 2 and 3, then comes from
			// getUpdateCount.
			assertFalse(s.execute("delete from q_dml where id > 1"));
			assertEquals(2, s.getUpdateCount());
		}
	}

	@Test
	public void eachColumnTypeReadsThroughItsAccessor() throws Exception
	{
		try (Connection c = StandIn.connect(); Statement s = c.createStatement()) {
			s.executeUpdate("create table q_types (vc varchar2(20), ch char(5), nvc nvarchar2(20), n number,"
			    + " nd number(10,3), nf float, bf binary_float, bd binary_double, d date, ts timestamp(6),"
			    + " tstz timestamp(3) with time zone, tsltz timestamp with local time zone,"
			    + " iym interval year(2) to month, ids interval day(2) to second(3), r raw(10), l long)");
			s.executeUpdate("insert into q_types values ('h\u00e9llo', 'ab', '\u65e5\u672c', 12345678901234,"
			    + " -2.75, 1.5, 1.5, 2.25, timestamp '2024-03-05 10:11:12', timestamp '2024-03-05 10:11:12.123456',"
			    + " timestamp '2024-03-05 10:11:12.5 +02:00', timestamp '2024-03-05 10:11:12',"
			    + " interval '1-2' year to month, interval '3 04:05:06.5' day to second, hextoraw('0A0B'), 'long text')");
			// The second row sets only vc, and to null, so all 16 columns of that row are null, as
			// checked at 710.
			s.executeUpdate("insert into q_types (vc) values (null)");
			try (ResultSet rs = s.executeQuery("select * from q_types order by vc nulls last")) {
				assertTrue(rs.next());
				assertEquals("h\u00e9llo", rs.getString("VC"));
				// CHAR(5) pads 'ab' with three blanks.
				assertEquals("ab   ", rs.getString("CH"));
				assertEquals("\u65e5\u672c", rs.getString("NVC"));
				assertEquals(12345678901234L, rs.getLong("N"));
				assertEquals(new BigDecimal("-2.75"), rs.getBigDecimal("ND"));
				assertEquals(1.5, rs.getDouble("NF"), 0);
				assertEquals(1.5f, rs.getFloat("BF"), 0);
				assertEquals(2.25, rs.getDouble("BD"), 0);
				assertEquals(Timestamp.valueOf("2024-03-05 10:11:12"), rs.getTimestamp("D"));
				assertEquals(Timestamp.valueOf("2024-03-05 10:11:12.123456"), rs.getTimestamp("TS"));
				// A timestamp with time zone reads as text, with three fraction digits from its
				// precision plus the offset.
				assertEquals("2024-03-05 10:11:12.500 +02:00", rs.getString("TSTZ"));
				assertEquals(Timestamp.valueOf("2024-03-05 10:11:12"), rs.getTimestamp("TSLTZ"));
				// The interval '1-2' year(2) to month reads with a sign and two-digit years.
				// Day(2) to second(3) gives "+03 04:05:06.500".
				assertEquals("+01-02", rs.getString("IYM"));
				assertEquals("+03 04:05:06.500", rs.getString("IDS"));
				// RAW reads as the bytes 0x0A and 0x0B, and as upper-case hex text at 689.
				assertArrayEquals(new byte[] { 10, 11 }, rs.getBytes("R"));
				assertEquals("0A0B", rs.getString("R"));
				assertEquals("long text", rs.getString("L"));
				// getString on a large NUMBER gives plain digits, with no exponent.
				assertEquals("12345678901234", rs.getString("N"));
				assertEquals(new BigDecimal("-2.75"), rs.getObject("ND"));
				ResultSetMetaData md = rs.getMetaData();
				assertEquals(16, md.getColumnCount());
				assertEquals("VC", md.getColumnName(1));
				assertEquals(Types.VARCHAR, md.getColumnType(1));
				assertEquals("varchar2", md.getColumnTypeName(1));
				// Column 5 is ND, declared number(10,3).
				assertEquals(10, md.getPrecision(5));
				assertEquals(3, md.getScale(5));
				assertEquals(ResultSetMetaData.columnNullable, md.isNullable(5));
				// A second statement runs while rs is still open. The ROWIDs are 18-character
				// strings that differ between the two rows, and getObject returns the same string
				// as getString.
				try (ResultSet ids = c.createStatement().executeQuery("select rowid from q_types")) {
					assertTrue(ids.next());
					String first = ids.getString(1);
					assertEquals(18, first.length());
					assertTrue(ids.next());
					assertEquals(ids.getString(1), ids.getObject(1));
					assertNotEquals(first, ids.getString(1));
				}
				assertTrue(rs.next());
				for (int i = 1; i <= 16; i++) {
					// The column name serves as the assertion message, so a failure shows which
					// column was not null.
					assertNull(md.getColumnName(i), rs.getObject(i));
					assertTrue(rs.wasNull());
				}
				assertFalse(rs.next());
			}
		}
	}

	@Test
	public void closedStatementsGiveTheirCursorsBack() throws Exception
	{
		try (Connection c = StandIn.connect()) {
			// Server cursors are counted before 100 statements are opened and closed. If each
			// statement kept its cursor, the count would grow by 100, but at most 32 is allowed.
			int open = StandIn.server().getOpenCursors();
			for (int i = 0; i < 100; i++) {
				try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("select " + i + " from dual")) {
					assertTrue(rs.next());
					assertEquals(i, rs.getInt(1));
				}
			}
			assertTrue(StandIn.server().getOpenCursors() - open <= 32);
		}
	}

	@Test
	public void serverErrorCarriesItsCodeAndTheSessionGoesOn() throws Exception
	{
		try (Connection c = StandIn.connect(); Statement s = c.createStatement()) {
			try {
				s.executeQuery("select * from no_such_table");
				fail();
			} catch (SQLException e) {
				// The error code and the message prefix both carry the server number. The same
				// Statement must still work afterwards.
				assertEquals(942, e.getErrorCode());
				assertTrue(e.getMessage(), e.getMessage().startsWith("ORA-00942"));
			}
			try (ResultSet rs = s.executeQuery("select 2 from dual")) {
				assertTrue(rs.next());
				assertEquals(2, rs.getInt(1));
			}
		}
	}

	@Test
	public void maxFieldSizeCutsCharacterAndBinaryValues() throws Exception
	{
		try (Connection c = StandIn.connect(); Statement s = c.createStatement()) {
			// With a limit of 3, 'hello' reads as "hel" and the four RAW bytes as the first three.
			s.setMaxFieldSize(3);
			try (ResultSet rs = s.executeQuery("select 'hello', hextoraw('DEADBEEF') from dual")) {
				assertTrue(rs.next());
				assertEquals("hel", rs.getString(1));
				assertArrayEquals(new byte[] { (byte) 0xDE, (byte) 0xAD, (byte) 0xBE }, rs.getBytes(2));
			}
		}
	}

	@Test
	public void zeroHourTimeZoneOffsetsKeepTheirSign() throws Exception
	{
		// The -00:30 offset has a zero hour and must keep its minus sign, while +00:00 prints with
		// a plus.
		try (Connection c = StandIn.connect(); Statement s = c.createStatement();
		    ResultSet rs = s.executeQuery("select cast(timestamp '2024-03-05 10:11:12 -00:30' as timestamp(3) with time zone),"
		        + " cast(timestamp '2024-03-05 10:11:12 +00:00' as timestamp(3) with time zone) from dual")) {
			assertTrue(rs.next());
			assertEquals("2024-03-05 10:11:12.000 -00:30", rs.getString(1));
			assertEquals("2024-03-05 10:11:12.000 +00:00", rs.getString(2));
		}
	}

	@Test
	public void scaleZeroAndBcTimestampsReadAsStrings() throws Exception
	{
		try (Connection c = StandIn.connect(); Statement s = c.createStatement()) {
			s.executeUpdate("create table q_ts0 (l timestamp(0) with local time zone)");
			s.executeUpdate("insert into q_ts0 values (timestamp '2024-03-05 10:11:12')");
			// Precision-0 timestamps print one fraction digit, ".0". The BC year prints as -0044,
			// and .5 as .500 under precision 3.
			try (ResultSet rs = s.executeQuery("select l, cast(timestamp '2024-03-05 10:11:12 +02:00' as timestamp(0) with time zone),"
			    + " cast(timestamp '-0044-03-15 10:11:12.5 +02:00' as timestamp(3) with time zone) from q_ts0")) {
				assertTrue(rs.next());
				assertEquals("2024-03-05 10:11:12.0", rs.getString(1));
				assertEquals("2024-03-05 10:11:12.0 +02:00", rs.getString(2));
				assertEquals("-0044-03-15 10:11:12.500 +02:00", rs.getString(3));
			}
		}
	}

	@Test
	public void timeZoneTimestampsReadAsDatesAndTimesOfWholeSeconds() throws Exception
	{
		// The literal has a half second. Both getDate and getTime, with and without a Calendar,
		// must drop it, leaving whole milliseconds divisible by 1000.
		try (Connection c = StandIn.connect(); Statement s = c.createStatement();
		    ResultSet rs = s.executeQuery("select timestamp '2024-03-05 10:11:12.5 +02:00' from dual")) {
			assertTrue(rs.next());
			java.util.Date[] dates = { rs.getDate(1), rs.getDate(1, Calendar.getInstance()) };
			java.util.Date[] times = { rs.getTime(1), rs.getTime(1, Calendar.getInstance()) };
			for (int i = 0; i < 2; i++) {
				assertEquals("2024-03-05", dates[i].toString());
				assertEquals("10:11:12", times[i].toString());
				assertEquals(0, dates[i].getTime() % 1000);
				assertEquals(0, times[i].getTime() % 1000);
			}
		}
	}

	@Test
	public void negativeIntervalsReadNegative() throws Exception
	{
		// The first column, with year(3), must read as "-001-02", and getInt gives -(1 × 12 + 2) =
		// -14 months. The day-to-second value keeps its minus in text, and getDouble must be
		// negative.
		try (Connection c = StandIn.connect(); Statement s = c.createStatement();
		    ResultSet rs = s.executeQuery("select cast(interval '-1-2' year to month as interval year(3) to month),"
		        + " cast(interval '-0 01:30:00' day to second as interval day(3) to second(3)) from dual")) {
			assertTrue(rs.next());
			assertEquals("-001-02", rs.getString(1));
			assertEquals(-14, rs.getInt(1));
			assertEquals("-000 01:30:00.000", rs.getString(2));
			assertTrue(rs.getDouble(2) < 0);
		}
	}

	@Test
	public void roundNumbersHaveScaleZero() throws Exception
	{
		try (Connection c = StandIn.connect(); Statement s = c.createStatement();
		    ResultSet rs = s.executeQuery("select 100, -15000000000 from dual")) {
			assertTrue(rs.next());
			// BigDecimal.equals compares scale, so these pass only if 100 and -15000000000 come
			// back with scale 0 and not in exponent form.
			assertEquals(new BigDecimal("100"), rs.getBigDecimal(1));
			assertEquals(new BigDecimal("-15000000000"), rs.getObject(2));
		}
	}

	@Test
	public void getTablesListsTheUsersTablesWithoutTheRecycleBin() throws Exception
	{
		// With reportRecycleBin=false, a table named like a recycle-bin entry is left out. The
		// pattern %META matches both tables, yet only Q_META must be returned.
		try (Connection c = DriverManager.getConnection(StandIn.url(";SID=XE;reportRecycleBin=false"), "scott", "tiger");
		    Statement s = c.createStatement()) {
			s.executeUpdate("create table q_meta (id number)");
			s.executeUpdate("create table \"BIN$Q_META\" (id number)");
			Statement tables;
			try (ResultSet rs = c.getMetaData().getTables(null, "SCOTT", "%META", new String[] { "TABLE" })) {
				tables = rs.getStatement();
				assertTrue(rs.next());
				assertEquals("SCOTT", rs.getString("TABLE_SCHEM"));
				assertEquals("Q_META", rs.getString("TABLE_NAME"));
				assertEquals("TABLE", rs.getString("TABLE_TYPE"));
				assertFalse(rs.next());
			}
			// Closing the getTables result set must also close the statement that produced it.
			assertTrue(tables.isClosed());
		}
	}
}
