/*
 * Tests bulk loading through DDBulkLoad against a local Oracle server. Each test builds a source
 * table or query, loads its rows into a target table, then checks the returned count, the stored
 * values or the error code. source and doc create rows whose columns and text lengths vary with
 * the row number. load runs the query and hands the result set to a fresh loader. assertSameRows
 * reads the source query and the target table together and compares them column by column.
 */
package com.obvivio.jdbc.oracle;

import static org.junit.Assert.*;

import com.obvivio.jdbc.base.BaseConnectionInternal;
import com.obvivio.jdbc.extensions.DDBulkLoad;
import com.obvivio.jdbc.extensions.DDBulkLoadFactory;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import org.junit.Test;
import stubs.oracle.OracleServer;

public class BulkLoadTest
{
	private static final String COLUMNS = "(id number(6) primary key, name varchar2(40), amount number(12,2), born date,"
	    + " seen timestamp(6), tag raw(8), doc %s)";

	/**
	 * The text length depends on i: row 7 gets 70000 chars, a multiple of 10 gets 5000, and any
	 * other row gets 40 per last digit, so i = 3 or 13 gives 120 and i = 17 gives 280.
	 */
	private static String doc(int i)
	{
		int length = i == 7 ? 70000 : i % 10 == 0 ? 5000 : i % 10 * 40;
		StringBuilder s = new StringBuilder();
		// The text repeats ASCII, an accented Latin letter, a CJK character and the row number,
		// then is cut to the exact length.
		while (s.length() < length)
			s.append("r\u00e9\u65e5").append(i);
		return s.substring(0, length);
	}

	/** Source rows 1..n: every column typed as in the target, the text in a LONG column. */
	private static void source(Statement s, String table, int n) throws SQLException
	{
		// The source holds the text in a LONG column, and each target test picks its own type for
		// doc.
		s.executeUpdate("create table " + table + String.format(COLUMNS, "long"));
		// Each row varies with i: name is null when i is a multiple of 5; amount is i - 100 with i
		// % 100 as cents (i = 3 gives -97.03); month is 1 + i % 12 and day is 1 + i % 28; the
		// fraction is i * 7 microseconds; tag is i % 256 followed by 0A0B.
		for (int i = 1; i <= n; i++)
			s.executeUpdate(String.format("insert into %s values (%d, %s, %d.%02d, timestamp '2024-%02d-%02d 10:11:12',"
			    + " timestamp '2023-05-06 07:08:09.%06d', hextoraw('%02X0A0B'), '%s')", table, i,
			    i % 5 == 0 ? "null" : "'name " + i + "'", i - 100, i % 100, 1 + i % 12, 1 + i % 28, i * 7, i % 256, doc(i)));
	}

	/**
	 * Returns the count that loader.load reports. tolerance is passed straight to
	 * setErrorTolerance.
	 */
	private static long load(Connection c, String table, String query, long tolerance) throws SQLException
	{
		DDBulkLoad loader = DDBulkLoadFactory.getInstance(c);
		loader.setTableName(table);
		loader.setErrorTolerance(tolerance);
		try (Statement s = c.createStatement(); ResultSet rows = s.executeQuery(query)) {
			return loader.load(rows);
		}
	}

	/** The rows of the query expected, and no more, are in the table actual. */
	private static void assertSameRows(Connection c, String expected, String actual) throws SQLException
	{
		try (ResultSet e = c.createStatement().executeQuery(expected)) {
			// Both sides are read in id order, so row n of the query must match row n of the
			// table.
			try (ResultSet a = c.createStatement().executeQuery("select * from " + actual + " order by id")) {
				while (e.next()) {
					assertTrue(a.next());
					assertEquals(e.getInt("ID"), a.getInt("ID"));
					assertEquals(e.getString("NAME"), a.getString("NAME"));
					assertEquals(e.getBigDecimal("AMOUNT"), a.getBigDecimal("AMOUNT"));
					assertEquals(e.getTimestamp("BORN"), a.getTimestamp("BORN"));
					assertEquals(e.getTimestamp("SEEN"), a.getTimestamp("SEEN"));
					assertArrayEquals(e.getBytes("TAG"), a.getBytes("TAG"));
					assertEquals(e.getString("DOC"), a.getString("DOC"));
				}
				// An extra row in the target fails the test even when all expected rows matched.
				assertFalse(a.next());
			}
		}
	}

	@Test
	public void loadsTheRowsOfAResultSetIntoATableAndCountsThem() throws Exception
	{
		try (Connection c = StandIn.connect(); Statement s = c.createStatement()) {
			source(s, "bl_src", 300);
			s.executeUpdate("create table bl_dst" + String.format(COLUMNS, "clob"));
			String rows = "select * from bl_src order by id";
			// 300 rows cover every doc length class, including the 70000-char row 7, and all of
			// them go into a CLOB column.
			assertEquals(300, load(c, "bl_dst", rows, -1));
			assertSameRows(c, rows, "bl_dst");
		}
	}

	@Test
	public void aTimestampLoadedIntoAZonedColumnKeepsTheSessionOffset() throws Exception
	{
		try (Connection c = StandIn.connect(); Statement s = c.createStatement()) {
			((BaseConnectionInternal) c).setD2CClientTimeZone("+05:30");
			s.executeUpdate("create table bl_tz (id number, t timestamp with time zone)");
			assertEquals(1, load(c, "bl_tz", "select 1 id, timestamp '2024-03-05 10:00:00' t from dual", -1));
			try (ResultSet rs = s.executeQuery("select t from bl_tz")) {
				assertTrue(rs.next());
				// The timestamp had no zone, so it is stored with the session offset set above.
				assertEquals("2024-03-05 10:00:00.000000 +05:30", rs.getString(1));
			}
		}
	}

	@Test
	public void aRowOfMoreThan255ColumnsGoesInGroups() throws Exception
	{
		try (Connection c = StandIn.connect(); Statement s = c.createStatement()) {
			// Builds c0 through c299 along with 300 markers, and column c_i receives the value i.
			StringBuilder columns = new StringBuilder("c0 number"), marks = new StringBuilder("?");
			for (int i = 1; i < 300; i++) {
				columns.append(", c").append(i).append(" number");
				marks.append(", ?");
			}
			s.executeUpdate("create table bl_wide_src (" + columns + ")");
			s.executeUpdate("create table bl_wide (" + columns + ")");
			try (PreparedStatement ps = c.prepareStatement("insert into bl_wide_src values (" + marks + ")")) {
				for (int i = 0; i < 300; i++)
					ps.setInt(i + 1, i);
				ps.executeUpdate();
			}
			assertEquals(1, load(c, "bl_wide", "select * from bl_wide_src", -1));
			try (ResultSet rs = s.executeQuery("select c299 from bl_wide")) {
				assertTrue(rs.next());
				// c299 lies past the first 255 columns, so this value can only come from a later
				// column group.
				assertEquals(299, rs.getInt(1));
			}
		}
	}

	@Test
	public void aRowViolatingAConstraintAbortsTheLoadAndLeavesTheTable() throws Exception
	{
		try (Connection c = StandIn.connect(); Statement s = c.createStatement()) {
			source(s, "bl_dup_src", 30);
			s.executeUpdate("create table bl_dup" + String.format(COLUMNS, "clob"));
			// Row 20 of the source then clashes with this row's id.
			s.executeUpdate("insert into bl_dup (id, name) values (20, 'kept')");
			try {
				// Tolerance 0 lets no row fail.
				load(c, "bl_dup", "select * from bl_dup_src order by id", 0);
				fail("loaded a duplicate key");
			} catch (SQLException e) {
				assertEquals(1, e.getErrorCode());
			}
			// Only the row inserted before the load remains, so rows 1 to 19 of the source were
			// not kept either.
			try (ResultSet rs = s.executeQuery("select id, name from bl_dup")) {
				assertTrue(rs.next());
				assertEquals("kept", rs.getString(2));
				assertFalse(rs.next());
			}
		}
	}

	@Test
	public void aMissingTableGivesTheServersError() throws Exception
	{
		try (Connection c = StandIn.connect()) {
			load(c, "bl_none", "select 1 id from dual", -1);
			fail("loaded into no table");
		} catch (SQLException e) {
			assertEquals(942, e.getErrorCode());
		}
	}

	@Test
	public void rowsTheDriverCannotConvertCountAgainstTheErrorTolerance() throws Exception
	{
		try (Connection c = StandIn.connect(); Statement s = c.createStatement()) {
			s.executeUpdate("create table bl_tol (id number(6), v number)");
			String rows = "select 1 id, '1' v from dual union all select 2, 'x' from dual union all select 3, '3' from dual"
			    + " union all select 4, 'y' from dual";
			// With id < 4, only row 2 fails to convert, which is within a tolerance of 1, so rows
			// 1 and 3 are loaded.
			assertEquals(2, load(c, "bl_tol", "select * from (" + rows + ") where id < 4", 1));
			DDBulkLoad loader = DDBulkLoadFactory.getInstance(c);
			loader.setTableName("bl_tol");
			loader.setErrorTolerance(1);
			// All four rows give two bad ones, 'x' and 'y', which exceeds the tolerance of 1.
			try (ResultSet r = c.createStatement().executeQuery(rows)) {
				loader.load(r);
				fail("the second bad row was taken");
			} catch (SQLException e) {
				assertEquals(6175, e.getErrorCode());
				assertEquals("Error tolerance limit exceeded.", loader.getWarnings().getMessage());
			}
			// The count stays at the two rows of the first load, so the failed load left no rows
			// with a value.
			try (ResultSet rs = s.executeQuery("select count(*) from bl_tol where v is not null")) {
				assertTrue(rs.next());
				assertEquals(2, rs.getInt(1));
			}
		}
	}

	@Test
	public void eachStreamVersionTheServerAsksFor() throws Exception
	{
		// Each pass starts its own server that asks for the stream version given in
		// directPathVersion.
		for (String version : new String[] { "100", "200", "300" }) {
			Properties settings = OracleServer.defaultSettings();
			settings.setProperty("directPathVersion", version);
			try (OracleServer server = new OracleServer(0, settings);
			    Connection c = DriverManager.getConnection("jdbc:obvivio:oracle://localhost:" + server.getPort() + ";SID=XE",
			        "scott", "tiger");
			    Statement s = c.createStatement()) {
				source(s, "bl_v_src", 12);
				s.executeUpdate("create table bl_v" + String.format(COLUMNS, "varchar2(1000)"));
				// Rows 7 and 10 have text of 70000 and 5000 chars, too long for varchar2(1000), so
				// they are left out and 10 of the 12 rows remain.
				String rows = "select * from bl_v_src where id not in (7, 10) order by id";
				assertEquals(version, 10, load(c, "bl_v", rows, -1));
				assertSameRows(c, rows, "bl_v");
			}
		}
	}

	@Test
	public void getInstanceRefusesAClosedOrForeignConnection() throws Exception
	{
		Connection c = StandIn.connect();
		c.close();
		try {
			DDBulkLoadFactory.getInstance(c);
			fail();
		} catch (SQLException e) {
			// A closed connection is refused with 6166.
			assertEquals(6166, e.getErrorCode());
		}
		// An in-memory H2 connection comes from another driver and is refused with 6165.
		try (Connection h2 = DriverManager.getConnection("jdbc:h2:mem:")) {
			DDBulkLoadFactory.getInstance(h2);
			fail();
		} catch (SQLException e) {
			assertEquals(6165, e.getErrorCode());
		}
	}
}
