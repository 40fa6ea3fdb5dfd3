/*
 * Tests session-level behaviour of the driver's Connection: commit and rollback, savepoints,
 * isolation levels, client info and editions read back through sys_context, session time zone,
 * schema switching, validity after close, and stopping a running query by cancel or timeout. Where
 * visibility across sessions matters, a test opens a second connection from StandIn.connect() and
 * checks what that session can see. The query helper is shared by all tests and turns a single-row
 * select into one string that can be compared with assertEquals.
 */
package com.obvivio.jdbc.oracle;

import static org.junit.Assert.*;

import com.obvivio.jdbc.base.BaseConnectionInternal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import org.junit.Test;

public class SessionTest
{
	/**
	 * Asserts that at least one row came back and returns column 1 of the first row as text. The
	 * statement and result set are closed before it returns, so the helper can be called many
	 * times on one connection.
	 */
	private static String query(Connection c, String sql) throws SQLException
	{
		try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
			assertTrue(rs.next());
			return rs.getString(1);
		}
	}

	@Test
	public void rolledBackRowsAreGoneAndCommittedRowsStay() throws Exception
	{
		// c and other are separate sessions, so other only sees rows that c has committed.
		try (Connection c = StandIn.connect(); Connection other = StandIn.connect(); Statement s = c.createStatement()) {
			s.executeUpdate("create table t_tx (id number(5))");
			c.setAutoCommit(false);
			s.executeUpdate("insert into t_tx values (1)");
			// Row 1 is not yet committed in c, so the other session counts zero.
			assertEquals("0", query(other, "select count(*) from t_tx"));
			c.rollback();
			s.executeUpdate("insert into t_tx values (2)");
			c.commit();
			s.executeUpdate("insert into t_tx values (3)");
			c.setAutoCommit(true); // commits
			s.executeUpdate("insert into t_tx values (4)");
			// The sum shows which rows survived: 1 was rolled back, 2 was committed explicitly, 3
			// was committed by switching autocommit back on, and 4 was autocommitted, so 2+3+4 =
			// 9.
			assertEquals("9", query(other, "select sum(id) from t_tx"));
		}
	}

	@Test
	public void rollbackToASavepointKeepsTheRowsBeforeIt() throws Exception
	{
		try (Connection c = StandIn.connect(); Statement s = c.createStatement()) {
			s.executeUpdate("create table t_sp (id number(5))");
			c.setAutoCommit(false);
			assertTrue(c.getMetaData().supportsSavepoints());
			s.executeUpdate("insert into t_sp values (1)");
			Savepoint one = c.setSavepoint("one");
			s.executeUpdate("insert into t_sp values (2)");
			c.setSavepoint("two");
			s.executeUpdate("insert into t_sp values (4)");
			// Rolling back to savepoint one undoes rows 2 and 4 and leaves only row 1, so the sum
			// is 1.
			c.rollback(one);
			assertEquals("1", query(c, "select sum(id) from t_sp"));
			c.commit();
			// Commit ends the transaction, so reusing its savepoint must fail with SQLSTATE 3B001.
			try {
				c.rollback(one);
				fail("savepoint ended with the transaction");
			} catch (SQLException e) {
				assertEquals("3B001", e.getSQLState());
			}
		}
	}

	@Test
	public void isolationLevels() throws Exception
	{
		try (Connection c = StandIn.connect()) {
			// A new session starts at READ COMMITTED.
			assertEquals(Connection.TRANSACTION_READ_COMMITTED, c.getTransactionIsolation());
			c.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
			assertEquals(Connection.TRANSACTION_SERIALIZABLE, c.getTransactionIsolation());
			// READ UNCOMMITTED and NONE are both refused with HY024, and each message must mention
			// isolation.
			for (int level : new int[] { Connection.TRANSACTION_READ_UNCOMMITTED, Connection.TRANSACTION_NONE })
				try {
					c.setTransactionIsolation(level);
					fail("unsupported level " + level);
				} catch (SQLException e) {
					assertEquals("HY024", e.getSQLState());
					assertTrue(e.getMessage(), e.getMessage().contains("isolation"));
				}
			// A refused change leaves the earlier SERIALIZABLE level in force.
			assertEquals(Connection.TRANSACTION_SERIALIZABLE, c.getTransactionIsolation());
		}
	}

	@Test
	public void isolationLevelHoldsInTheSessionOfSetSchema() throws Exception
	{
		try (Connection c = StandIn.connect(); Connection other = StandIn.connect(); Statement s = c.createStatement()) {
			// The level is set before setSchema, which logs on as the other user (see
			// setSchemaRunsAsTheOtherUser); the test checks that the new session still runs
			// serializable.
			c.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
			c.setSchema("system");
			s.executeUpdate("create table t_iso (id number(5))");
			c.setAutoCommit(false);
			assertEquals("0", query(c, "select count(*) from t_iso"));
			// other autocommits a row after c's serializable transaction has already read the
			// table, yet c's snapshot still counts zero.
			other.createStatement().executeUpdate("insert into system.t_iso values (1)");
			assertEquals("0", query(c, "select count(*) from t_iso"));
		}
	}

	@Test
	public void clientInfoIsReadBackFromSysContext() throws Exception
	{
		// clientID in the URL sets the client identifier at logon, before any setClientInfo call.
		try (Connection c = DriverManager.getConnection(StandIn.url(";SID=XE;clientID=at-connect"), "scott", "tiger")) {
			assertEquals("at-connect", query(c, "select sys_context('USERENV', 'CLIENT_IDENTIFIER') from dual"));
			// A value containing a quote must round-trip unchanged.
			c.setClientInfo("ClientID", "O'Brien");
			c.setClientInfo("Module", "payroll");
			c.setClientInfo("Action", "monthly run");
			c.setClientInfo("ClientInfo", "batch 7");
			// Joining the four sys_context values with '|' checks all of them in one query.
			assertEquals("O'Brien|payroll|monthly run|batch 7", query(c, "select sys_context('USERENV', 'CLIENT_IDENTIFIER')"
			    + " || '|' || sys_context('USERENV', 'MODULE') || '|' || sys_context('USERENV', 'ACTION')"
			    + " || '|' || sys_context('USERENV', 'CLIENT_INFO') from dual"));
			assertEquals("payroll", c.getClientInfo("Module"));
			assertEquals("O'Brien", c.getClientInfo().getProperty("ClientID"));
			assertEquals("batch 7", c.getClientInfo("ClientInfo"));
		}
	}

	@Test
	public void editionSwitchShowsInSysContext() throws Exception
	{
		String current = "select sys_context('USERENV', 'CURRENT_EDITION_NAME') from dual";
		try (Connection c = StandIn.connect(); Statement s = c.createStatement()) {
			s.execute("create edition e_release2");
			// A new session runs in the default edition ORA$BASE until the editionName client-info
			// property switches it.
			assertEquals("ORA$BASE", query(c, current));
			c.setClientInfo("editionName", "E_RELEASE2");
			assertEquals("E_RELEASE2", query(c, current));
			assertEquals("E_RELEASE2", c.getClientInfo("editionName"));
		}
		// an edition that does not exist: the connection keeps the default, with warning 7057
		try (Connection c = DriverManager.getConnection(StandIn.url(";SID=XE;editionName=NO_SUCH"), "scott", "tiger")) {
			assertEquals("ORA$BASE", query(c, current));
			// The unknown edition is reported as a connection warning with state 01S02, not as an
			// exception.
			assertEquals("01S02", c.getWarnings().getSQLState());
		}
	}

	@Test
	public void sessionTimeZoneChangesTimestampWithLocalTimeZone() throws Exception
	{
		try (Connection c = StandIn.connect(); Statement s = c.createStatement()) {
			// setD2CClientTimeZone is not part of java.sql.Connection, so the driver's internal
			// interface is needed to call it.
			BaseConnectionInternal internal = (BaseConnectionInternal) c;
			internal.setD2CClientTimeZone("+02:00");
			s.executeUpdate("create table t_ltz (t timestamp with local time zone)");
			s.executeUpdate("insert into t_ltz values (timestamp '2024-03-05 10:00:00')");
			assertEquals("+02:00", query(c, "select sessiontimezone from dual"));
			// The column stores an instant and shows it in the session zone: 10:00 entered at
			// +02:00 is 08:00 UTC, which reads back as 10:00 in this zone.
			assertEquals("2024-03-05 10:00:00.0", query(c, "select t from t_ltz"));
			internal.setD2CClientTimeZone("+05:30");
			// The same instant, 08:00 UTC, shows as 13:30 at +05:30.
			assertEquals("2024-03-05 13:30:00.0", query(c, "select t from t_ltz"));
			try {
				internal.setD2CClientTimeZone("Europe/Nowhere");
				fail("unknown zone");
			} catch (SQLException e) {
				// Any positive vendor error code is accepted; no particular number is required.
				assertTrue(e.getMessage(), e.getErrorCode() > 0);
			}
			// The failed change leaves +05:30 in place.
			assertEquals("+05:30", query(c, "select sessiontimezone from dual"));
		}
	}

	@Test
	public void setSchemaRunsAsTheOtherUser() throws Exception
	{
		String user = "select sys_context('USERENV', 'SESSION_USER') from dual";
		try (Connection c = StandIn.connect()) {
			// setSchema changes the session user itself, not just the current schema, and the name
			// comes back upper-case.
			c.setSchema("system");
			assertEquals("SYSTEM", c.getSchema());
			assertEquals("SYSTEM", query(c, user));
			assertEquals("SYSTEM", query(c, "select sys_context('USERENV', 'CURRENT_SCHEMA') from dual"));
			c.setSchema("SCOTT");
			assertEquals("SCOTT", query(c, user));
			try {
				c.setSchema("NOBODY");
				fail("unknown user");
			} catch (SQLException e) {
				// The unknown user fails with error 1017, and the session stays logged on as
				// SCOTT.
				assertEquals(1017, e.getErrorCode());
			}
			assertEquals("SCOTT", query(c, user));
		}
	}

	@Test
	public void isValidUntilClosedWithStatementsOpen() throws Exception
	{
		Connection c = StandIn.connect();
		assertTrue(c.isValid(5));
		Statement s = c.createStatement();
		ResultSet rs = s.executeQuery("select x from system_range(1, 50)");
		assertTrue(rs.next());
		// The server is shared by all tests, so the logoff count is read just before close and
		// compared relative to that value.
		int loggedOff = StandIn.server().getLoggedOff();
		c.close();
		assertEquals(loggedOff + 1, StandIn.server().getLoggedOff());
		// After close, isValid returns false instead of throwing, and the open statement has been
		// closed along with the connection.
		assertFalse(c.isValid(5));
		assertTrue(s.isClosed());
		try {
			s.executeQuery("select 1 from dual");
			fail("connection closed");
		} catch (SQLException e) {
			// 08003 is the state for a connection that does not exist.
			assertEquals("08003", e.getSQLState());
		}
	}

	/**
	 * The sum runs over ten billion rows, long enough for cancel or timeout to stop it first.
	 */
	private static final String LONG_QUERY = "select sum(x) from system_range(1, 10000000000)";

	@Test
	public void cancelFromAnotherThreadStopsTheQuery() throws Exception
	{
		try (Connection c = StandIn.connect(); Statement s = c.createStatement()) {
			// The canceller waits half a second so the query is already running when cancel comes
			// from this second thread.
			Thread canceller = new Thread(() -> {
				try {
					Thread.sleep(500);
					s.cancel();
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
			canceller.start();
			try {
				s.executeQuery(LONG_QUERY);
				fail("cancelled");
			} catch (SQLException e) {
				// Cancellation surfaces as error 1013 with SQLSTATE HY008.
				assertEquals(1013, e.getErrorCode());
				assertEquals("HY008", e.getSQLState());
			}
			// join waits for the canceller to finish before the connection is reused; the next
			// query shows the session still works after a cancel.
			canceller.join();
			assertEquals("1", query(c, "select 1 from dual"));
		}
	}

	@Test
	public void queryTimeoutStopsTheQuery() throws Exception
	{
		try (Connection c = StandIn.connect(); Statement s = c.createStatement()) {
			s.setQueryTimeout(1);
			try {
				s.executeQuery(LONG_QUERY);
				fail("timed out");
			} catch (SQLException e) {
				// Only the timeout state HYT00 is checked here; the follow-up query shows the
				// session survives.
				assertEquals("HYT00", e.getSQLState());
			}
			assertEquals("1", query(c, "select 1 from dual"));
		}
	}
}
