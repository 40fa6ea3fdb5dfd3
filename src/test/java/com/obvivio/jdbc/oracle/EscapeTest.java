/*
 * Runs JDBC escape syntax through a connection from StandIn.connect() and checks what the server
 * returns: {fn} scalar functions, {d}/{t}/{ts} literals, {oj} outer joins and {call}. Most tests
 * run one single-row query over dual and compare all its columns at once through row. Others use
 * typed getters where a string form would be too loose, as for doubles, decimals and timestamps.
 * Parameter tests bind through PreparedStatement to show that rewritten escapes keep the marker
 * order. The last tests check that escape text inside quotes and comments is left alone, and that
 * unknown or malformed escapes fail with the driver's error codes.
 */
package com.obvivio.jdbc.oracle;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import org.junit.Test;

public class EscapeTest
{
	/** The one row of a query, its columns as strings. */
	private static String[] row(Statement s, String sql) throws SQLException
	{
		// Requires exactly one row: next() must be true once and false after it, so a query that
		// yields zero or several rows fails the test rather than returning partial values.
		try (ResultSet rs = s.executeQuery(sql)) {
			assertTrue(rs.next());
			// The array is sized from the result's metadata, and JDBC columns are 1-based, hence
			// getString(i + 1).
			String[] values = new String[rs.getMetaData().getColumnCount()];
			for (int i = 0; i < values.length; i++)
				values[i] = rs.getString(i + 1);
			assertFalse(rs.next());
			return values;
		}
	}

	@Test
	public void stringFunctions() throws Exception
	{
		try (Connection c = StandIn.connect(); Statement s = c.createStatement()) {
			// Expected values traced: length('ab  ') gives 2 because trailing blanks are not
			// counted; locate('c', 'abcabc', 4) starts at the fourth character and finds the
			// second c at 6; insert('abcdef', 2, 3, 'X') replaces bcd with X, giving aXef;
			// space(3) is joined to x so its three blanks show in the string; char(66) is B.
			assertArrayEquals(new String[] { "ABC", "abc", "ab", "2", "ab", "ef", "6", "aXef", "ababab", "   x", "B" },
			    row(s, "select {fn ucase('abc')}, {fn lcase('ABC')}, {fn concat('a', 'b')}, {fn length('ab  ')},"
			        + " {fn left('abcdef', 2)}, {fn right('abcdef', 2)}, {fn locate('c', 'abcabc', 4)},"
			        + " {fn insert('abcdef', 2, 3, 'X')}, {fn repeat('ab', 3)}, {fn space(3)} || 'x', {fn char(66)} from dual"));
		}
	}

	@Test
	public void numericFunctions() throws Exception
	{
		// Typed getters are used because the string forms of doubles could differ in their digits;
		// log(1) must be exactly 0, and the other doubles compare within 1e-12.
		try (Connection c = StandIn.connect(); Statement s = c.createStatement();
		    ResultSet rs = s.executeQuery("select {fn ceiling(1.2)}, {fn log(1)}, {fn log10(100)}, {fn pi()},"
		        + " {fn cot(1)}, {fn truncate(2.567, 1)}, {fn mod(7, 3)}, {fn round(2.567, 2)} from dual")) {
			assertTrue(rs.next());
			assertEquals(2, rs.getInt(1));
			assertEquals(0, rs.getDouble(2), 0);
			assertEquals(2, rs.getDouble(3), 1e-12);
			assertEquals(Math.PI, rs.getDouble(4), 1e-12);
			assertEquals(1 / Math.tan(1), rs.getDouble(5), 1e-12);
			// truncate(2.567, 1) cuts to 2.5 without rounding, and BigDecimal.equals also compares
			// scale, so 2.50 would fail.
			assertEquals(new BigDecimal("2.5"), rs.getBigDecimal(6));
			assertEquals(1, rs.getInt(7));
			// round(2.567, 2) rounds the third digit up, giving 2.57.
			assertEquals(new BigDecimal("2.57"), rs.getBigDecimal(8));
		}
	}

	@Test
	public void timeDateFunctions() throws Exception
	{
		try (Connection c = StandIn.connect(); Statement s = c.createStatement()) {
			// day is a date literal and time a timestamp literal; each is spliced into every call,
			// so each function is tested with an escape literal as its argument.
			String day = "{d '2024-03-05'}", time = "{ts '2024-03-05 10:11:12'}";
			// 2024-03-05 is a Tuesday; dayofweek 3 counts Sunday as 1, and dayofyear 65 is 31 + 29
			// (leap February) + 5.
			assertArrayEquals(new String[] { "Tuesday", "5", "3", "65", "3", "March", "1", "10", "2024", "10", "11", "12" },
			    row(s, "select {fn dayname(" + day + ")}, {fn dayofmonth(" + day + ")}, {fn dayofweek(" + day + ")},"
			        + " {fn dayofyear(" + day + ")}, {fn month(" + day + ")}, {fn monthname(" + day + ")},"
			        + " {fn quarter(" + day + ")}, {fn week(" + day + ")}, {fn year(" + day + ")}, {fn hour(" + time + ")},"
			        + " {fn minute(" + time + ")}, {fn second(" + time + ")} from dual"));
			// curdate and now are read from one row, so both are taken at the same moment of the
			// statement.
			try (ResultSet rs = s.executeQuery("select {fn curdate()}, {fn now()} from dual")) {
				assertTrue(rs.next());
				Timestamp now = rs.getTimestamp(2);
				assertEquals(Date.valueOf(now.toLocalDateTime().toLocalDate()), rs.getDate(1));
				// Read as a timestamp, curdate must carry midnight as its time, with no time of
				// day left over from now.
				assertEquals(now.toLocalDateTime().toLocalDate().atStartOfDay(), rs.getTimestamp(1).toLocalDateTime());
			}
		}
	}

	@Test
	public void systemFunctions() throws Exception
	{
		try (Connection c = StandIn.connect(); Statement s = c.createStatement()) {
			// ifnull returns its second argument only when the first is null, so the two calls
			// give x and y.
			assertArrayEquals(new String[] { "SCOTT", "x", "y" },
			    row(s, "select {fn user()}, {fn ifnull(null, 'x')}, {fn ifnull('y', 'x')} from dual"));
		}
	}

	@Test
	public void conversionFunctions() throws Exception
	{
		// The + 1 gives 13 only if the convert to INTEGER yields a number, and || 'x' gives 12x
		// only if the convert to VARCHAR yields text; the timestamp must keep its .5 second.
		try (Connection c = StandIn.connect(); Statement s = c.createStatement();
		    ResultSet rs = s.executeQuery("select {fn convert('12', INTEGER)} + 1, {fn convert(12, VARCHAR)} || 'x',"
		        + " {fn convert('2024-03-05 10:11:12.5', TIMESTAMP)} from dual")) {
			assertTrue(rs.next());
			assertEquals(13, rs.getInt(1));
			assertEquals("12x", rs.getString(2));
			assertEquals(Timestamp.valueOf("2024-03-05 10:11:12.5"), rs.getTimestamp(3));
		}
	}

	@Test
	public void convertOfATextWithoutFractionOrTime() throws Exception
	{
		try (Connection c = StandIn.connect(); Statement s = c.createStatement();
		    ResultSet rs = s.executeQuery("select {fn convert('2022-06-01 08:30:00', TIMESTAMP)},"
		        + " {fn convert('2022-06-01', DATE)} from dual")) {
			assertTrue(rs.next());
			// Text with no fraction, and a date with no time, must still convert; the DATE read
			// through getTimestamp has midnight as its time.
			assertEquals(Timestamp.valueOf("2022-06-01 08:30:00"), rs.getTimestamp(1));
			assertEquals(Timestamp.valueOf("2022-06-01 00:00:00"), rs.getTimestamp(2));
		}
	}

	@Test
	public void dateTimeLiteralsEqualTheValuesBound() throws Exception
	{
		// Each case yields 1 only when the literal equals the bound value; otherwise it is null,
		// which getInt reads as 0, so a literal that lost its fraction or shifted by a zone fails.
		try (Connection c = StandIn.connect(); PreparedStatement ps = c.prepareStatement("select"
		    + " case when {d '2024-03-05'} = ? then 1 end, case when {ts '2024-03-05 10:11:12'} = ? then 1 end,"
		    + " case when {ts '2024-03-05 10:11:12.25'} = ? then 1 end,"
		    // {t} takes today's date, a bound Time 1970-01-01's: their times of day compare
		    + " case when to_char({t '10:11:12'}, 'HH24:MI:SS') = to_char(?, 'HH24:MI:SS') then 1 end from dual")) {
			ps.setDate(1, Date.valueOf("2024-03-05"));
			ps.setTimestamp(2, Timestamp.valueOf("2024-03-05 10:11:12"));
			ps.setTimestamp(3, Timestamp.valueOf("2024-03-05 10:11:12.25"));
			ps.setTime(4, Time.valueOf("10:11:12"));
			try (ResultSet rs = ps.executeQuery()) {
				assertTrue(rs.next());
				for (int i = 1; i <= 4; i++)
					assertEquals(1, rs.getInt(i));
			}
		}
	}

	@Test
	public void outerJoin() throws Exception
	{
		try (Connection c = StandIn.connect(); Statement s = c.createStatement()) {
			s.executeUpdate("create table esc_dept (id number(5), name varchar2(10))");
			s.executeUpdate("create table esc_emp (id number(5), dept number(5))");
			s.executeUpdate("insert into esc_dept values (1, 'sales')");
			// Department 2 has no employee, so the left outer join must still return it, with a
			// null employee id; order by d.id fixes the row order the asserts rely on.
			s.executeUpdate("insert into esc_dept values (2, 'empty')");
			s.executeUpdate("insert into esc_emp values (10, 1)");
			try (ResultSet rs = s.executeQuery("select d.name, e.id from {oj esc_dept d LEFT OUTER JOIN esc_emp e"
			    + " ON d.id = e.dept} order by d.id")) {
				assertTrue(rs.next());
				assertEquals("sales", rs.getString(1));
				assertEquals(10, rs.getInt(2));
				assertTrue(rs.next());
				assertEquals("empty", rs.getString(1));
				// getObject is used because getInt would read null as 0 and could hide a wrong
				// join.
				assertNull(rs.getObject(2));
				assertFalse(rs.next());
			}
		}
	}

	/** An H2 function the tests create through the driver (CREATE ALIAS). */
	public static Integer minus(Integer a, Integer b)
	{
		// The operands' order matters: 10 and 4 give 6, so a call escape that swapped its
		// parameters would give -2.
		return a - b;
	}

	@Test
	public void callAndCallWithReturnRun() throws Exception
	{
		try (Connection c = StandIn.connect(); Statement s = c.createStatement()) {
			// A call escape with no return value: execute must return false, as no result set
			// comes back.
			assertFalse(s.execute("{call dbms_application_info.set_module('m', 'a')}"));
			// The alias links esc_minus to the static minus method by its fully qualified class
			// name; if not exists lets the statement succeed when the alias is already there.
			s.execute("create alias if not exists esc_minus for \"" + EscapeTest.class.getName() + ".minus\"");
			try (CallableStatement cs = c.prepareCall("{? = call esc_minus(?, ?)}")) {
				// Parameter 1 is the return value, so the inputs are markers 2 and 3, and 10 - 4 =
				// 6.
				cs.registerOutParameter(1, Types.INTEGER);
				cs.setInt(2, 10);
				cs.setInt(3, 4);
				cs.execute();
				assertEquals(6, cs.getInt(1));
			}
		}
	}

	@Test
	public void parametersKeepTheirOrderThroughEscapes() throws Exception
	{
		// locate's two arguments swap places in instr; insert writes its first and fourth twice
		try (Connection c = StandIn.connect();
		    PreparedStatement ps = c.prepareStatement("select {fn locate(?, ?)}, {fn insert(?, 2, 3, ?)} from dual")) {
			// Bound in call order, c and abcabc must still find c at 3, and insert must still give
			// aXef, the same as with literal arguments.
			ps.setString(1, "c");
			ps.setString(2, "abcabc");
			ps.setString(3, "abcdef");
			ps.setString(4, "X");
			try (ResultSet rs = ps.executeQuery()) {
				assertTrue(rs.next());
				assertEquals(3, rs.getInt(1));
				assertEquals("aXef", rs.getString(2));
			}
		}
	}

	@Test
	public void escapesInQuotesAndCommentsStayText() throws Exception
	{
		try (Connection c = StandIn.connect(); Statement s = c.createStatement()) {
			// Braces and ? inside a string literal, a quoted identifier, a block comment and a
			// line comment must pass through unchanged; a ? there is not a parameter, so the
			// statement runs with nothing bound.
			assertArrayEquals(new String[] { "{fn ucase('x')}", "{d} ?" },
			    row(s, "select '{fn ucase(''x'')}', \"{d} ?\" from (select '{d} ?' \"{d} ?\" from dual) /* {oj } */ -- {call p}"));
			// Oracle's q'[...]' quotes (the stand-in has none)
			assertEquals("select q'[{fn x}']', upper('a') from dual", c.nativeSQL("select q'[{fn x}']', {fn ucase('a')} from dual"));
		}
	}

	@Test
	public void unknownOrMalformedEscapesFail() throws Exception
	{
		try (Connection c = StandIn.connect(); Statement s = c.createStatement()) {
			// the driver's messages (6201 unknown, 6204 malformed, 6202 not closed, 6203 no escape to
			// close, 6206 too few arguments); a function the server lacks is the server's error
			String[] bad = { "6201 select {xyz 1} from dual", "6204 select {d '2024-3'} from dual",
			    "6202 select {fn ucase('a') from dual", "6203 select 1 } from dual", "6206 select {fn left('a')} from dual",
			    "904 select {fn nosuch(1)} from dual" };
			// Each entry is the expected error code, a space, then the SQL; both are split at the
			// first space.
			for (String test : bad) {
				String sql = test.substring(test.indexOf(' ') + 1);
				try {
					s.executeQuery(sql);
					fail(sql);
				} catch (SQLException e) {
					// sql is the assert message, so a failure names the query that gave the wrong
					// code.
					assertEquals(sql, Integer.parseInt(test.substring(0, test.indexOf(' '))), e.getErrorCode());
				}
			}
			// A plain query after all the failures shows the statement is still usable.
			assertEquals(1, row(s, "select 1 from dual").length);
		}
	}
}
