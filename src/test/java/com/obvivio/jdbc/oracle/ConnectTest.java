/*
 * Tests how the driver logs on and off, the errors it reports from the server, the listener and
 * its own property checks, and the property list from getPropertyInfo. Message checks compare
 * against text built by BaseMessages, so the wording must match exactly.
 */
package com.obvivio.jdbc.oracle;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;
import org.junit.Test;

public class ConnectTest
{
	/**
	 * Returns the SQLException from a failed connect. An AssertionError from fail is not caught
	 * here, so a connect that succeeds fails the test.
	 */
	private static SQLException connectFails(String url, String user, String password)
	{
		try (Connection c = DriverManager.getConnection(url, user, password)) {
			fail("connected: " + url);
			return null;
		} catch (SQLException e) {
			return e;
		}
	}

	@Test
	public void connectsBySidServiceNameAndDatabaseNameAndLogsOff() throws Exception
	{
		Properties credentials = new Properties();
		credentials.setProperty("user", "scott");
		credentials.setProperty("password", "tiger");
		for (String target : new String[] { ";SID=XE", ";serviceName=XEPDB1", ";databaseName=XE" }) {
			// The server's logoff count is read before the connect, so each target must add
			// exactly one.
			int loggedOff = StandIn.server().getLoggedOff();
			Connection c = DriverManager.getConnection(StandIn.url(target), credentials);
			assertFalse(target, c.isClosed());
			c.close();
			assertTrue(c.isClosed());
			long end = System.currentTimeMillis() + 5000;
			// Polls for up to 5 seconds in 10 ms steps, which lets the server's count change after
			// close returns.
			while (StandIn.server().getLoggedOff() == loggedOff && System.currentTimeMillis() < end)
				Thread.sleep(10);
			assertEquals(target, loggedOff + 1, StandIn.server().getLoggedOff());
		}
	}

	@Test
	public void wrongPasswordIsRefusedWithTheServersError() throws Exception
	{
		SQLException e = connectFails(StandIn.url(";SID=XE"), "scott", "lion");
		assertEquals(1017, e.getErrorCode());
		assertTrue(e.getMessage(), e.getMessage().contains("ORA-01017: invalid username/password; logon denied"));
	}

	@Test
	public void listenerRefusalsNameTheSidOrService() throws Exception
	{
		SQLException sid = connectFails(StandIn.url(";SID=NOPE"), "scott", "tiger");
		assertEquals("08001", sid.getSQLState());
		assertEquals(new com.obvivio.jdbc.oraclebase.BaseMessages().getMessage(7028, new String[] { "NOPE" }, false),
		    sid.getMessage());
		SQLException service = connectFails(StandIn.url(";serviceName=NOSUCH"), "scott", "tiger");
		assertEquals("08001", service.getSQLState());
		assertEquals(new com.obvivio.jdbc.oraclebase.BaseMessages().getMessage(7034, new String[] { "NOSUCH" }, false),
		    service.getMessage());
	}

	@Test
	public void propertyConflictsAreFoundBeforeAnySocketIsOpened() throws Exception
	{
		int closedPort;
		// Opens and closes a server socket to get a port number that nothing listens on.
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		// Setting both SID and serviceName fails with the conflict message rather than a connect
		// error.
		SQLException both = connectFails("jdbc:obvivio:oracle://localhost:" + closedPort + ";SID=XE;serviceName=XE",
		    "scott", "tiger");
		assertEquals(new com.obvivio.jdbc.oraclebase.BaseMessages().getMessage(7026, new String[] { "SID", "serviceName" }, false),
		    both.getMessage());
		// A URL without a server name gives message 7012.
		SQLException noServer = connectFails("jdbc:obvivio:oracle://;portNumber=" + closedPort, "scott", "tiger");
		assertEquals(new com.obvivio.jdbc.oraclebase.BaseMessages().getMessage(7012, null, false), noServer.getMessage());
		// The same closed port with valid properties fails with 08001. This shows the two failures
		// above came before any connect attempt.
		SQLException closed = connectFails("jdbc:obvivio:oracle://localhost:" + closedPort + ";SID=XE", "scott", "tiger");
		assertEquals("08001", closed.getSQLState());
	}

	@Test
	public void propertyInfoListsTheDescribedProperties() throws Exception
	{
		DriverPropertyInfo[] info = DriverManager.getDriver("jdbc:obvivio:oracle://localhost")
		    .getPropertyInfo("jdbc:obvivio:oracle://localhost", new Properties());
		java.util.Set<String> names = new java.util.HashSet<String>();
		for (DriverPropertyInfo p : info)
			names.add(p.name);
		// containsAll lets the driver list more properties than these.
		assertTrue(names.toString(), names.containsAll(java.util.Arrays.asList("password", "serverName",
		    "portNumber", "SID", "serviceName", "encryptionLevel", "editionName")));
	}
}
