/*
 * Writes a temporary tnsnames file whose entries point at a live OracleServer and at ports known
 * to be closed, then connects through those entries. The tests cover address failover,
 * FAILOVER=off, chained connect errors, and CONNECT_DATA carried into the descriptor. Further
 * tests use separate servers set to redirect or resend, and check the messages for conflicting or
 * unknown TNS properties. One server and the file are created in start and shared by every test;
 * stop closes the server.
 */
package com.obvivio.jdbc.oracle;

import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import com.obvivio.jdbc.oraclebase.BaseMessages;
import stubs.oracle.OracleServer;

public class TnsNamesTest
{
	private static OracleServer server;
	/**
	 * Ports bound and then released, so nothing listens on them and any connect to them fails.
	 */
	private static int closedPort, closedPort2;
	private static File tnsNames;

	@BeforeClass
	public static void start() throws Exception
	{
		server = new OracleServer(0, OracleServer.defaultSettings());
		// Port 0 lets the system pick free ports; both sockets close when the block ends, leaving
		// those ports closed.
		try (ServerSocket s = new ServerSocket(0); ServerSocket s2 = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
			closedPort2 = s2.getLocalPort();
		}
		String open = "(ADDRESS=(PROTOCOL=TCP)(HOST=127.0.0.1)(PORT=" + server.getPort() + "))";
		String closed = "(ADDRESS=(PROTOCOL=TCP)(HOST=127.0.0.1)(PORT=" + closedPort + "))";
		tnsNames = File.createTempFile("tnsnames", ".ora");
		tnsNames.deleteOnExit();
		// SECOND lists a closed address before the open one; NOFAILOVER does the same with
		// failover off; NONE and NOTHING are aliases for two closed ports; PDB carries extra
		// CONNECT_DATA. The tests name entries in other cases ("second", "NoFailover", "pdb"), so
		// lookup must ignore case.
		Files.write(tnsNames.toPath(), ("# written by TnsNamesTest\n"
		    + "SECOND = (DESCRIPTION=(ADDRESS_LIST=" + closed + open + ")(CONNECT_DATA=(SID=XE)))\n"
		    + "NOFAILOVER = (DESCRIPTION=(FAILOVER=off)" + closed + open + "(CONNECT_DATA=(SID=XE)))\n"
		    + "NONE, NOTHING = (DESCRIPTION=" + closed + closed.replace("=" + closedPort + ")", "=" + closedPort2 + ")")
		    + "(CONNECT_DATA=(SID=XE)))\n"
		    + "PDB = (DESCRIPTION=" + open
		    + "(CONNECT_DATA=(SERVICE_NAME=XEPDB1)(SERVER=DEDICATED)(UR=A)))\n").getBytes(StandardCharsets.ISO_8859_1));
	}

	@AfterClass
	public static void stop() throws Exception
	{
		server.close();
	}

	private static String url(String entry)
	{
		// No host is given, so the address comes only from the named entry.
		return "jdbc:obvivio:oracle://;TNSNamesFile=" + tnsNames + ";TNSServerName=" + entry;
	}

	private static SQLException connectFails(String url)
	{
		// A successful connect fails the test; the return null only satisfies the method's
		// signature.
		try (Connection c = DriverManager.getConnection(url, "scott", "tiger")) {
			fail("connected: " + url);
			return null;
		} catch (SQLException e) {
			return e;
		}
	}

	private static String message(int id, String... args)
	{
		// Builds the expected text from the driver's own message catalogue, so tests can compare
		// whole messages.
		return new BaseMessages().getMessage(id, args, false);
	}

	@Test
	public void entryConnectsThroughItsSecondAddressWhenTheFirstIsClosed() throws Exception
	{
		try (Connection c = DriverManager.getConnection(url("second"), "scott", "tiger")) {
			assertFalse(c.isClosed());
		}
	}

	@Test
	public void failoverOffStopsAtTheClosedFirstAddressAndFailuresAreChained() throws Exception
	{
		// With failover off, only the first, closed address is tried: its port is named and no
		// further exception is chained.
		SQLException off = connectFails(url("NoFailover"));
		assertEquals("08001", off.getSQLState());
		assertTrue(off.getMessage(), off.getMessage().contains("127.0.0.1:" + closedPort));
		assertNull(off.getNextException());
		// NOTHING tries both closed addresses and chains the second failure behind the first.
		SQLException none = connectFails(url("nothing"));
		assertTrue(none.getMessage(), none.getMessage().contains("127.0.0.1:" + closedPort));
		assertTrue(none.getNextException().getMessage(), none.getNextException().getMessage().contains("127.0.0.1:" + closedPort2));
	}

	@Test
	public void connectStringCarriesTheEntrysConnectData() throws Exception
	{
		Properties info = new Properties();
		info.setProperty("user", "scott");
		info.setProperty("password", "tiger");
		info.setProperty("TNSServerName", "pdb");
		try (Connection c = DriverManager.getConnection("jdbc:obvivio:oracle://;TNSNamesFile=" + tnsNames, info)) {
			List<String> received = server.getConnectDescriptors();
			String descriptor = received.get(received.size() - 1);
			// The descriptor keeps the entry's CONNECT_DATA, and a CID part is appended after it.
			assertTrue(descriptor, descriptor.contains("(CONNECT_DATA=(SERVICE_NAME=XEPDB1)(SERVER=DEDICATED)(UR=A)(CID="));
		}
	}

	@Test
	public void redirectLeadsToTheOtherPortAndLogsIn() throws Exception
	{
		Properties settings = OracleServer.defaultSettings();
		settings.setProperty("redirect", String.valueOf(server.getPort()));
		try (OracleServer redirecting = new OracleServer(0, settings)) {
			// The count is taken first because the shared server has already received descriptors
			// from earlier tests.
			int before = server.getConnectDescriptors().size();
			try (Connection c = DriverManager.getConnection("jdbc:obvivio:oracle://localhost:" + redirecting.getPort() + ";SID=XE",
			    "scott", "tiger")) {
				// The redirecting server receives exactly one connect; the main server then
				// receives the next descriptor, which names its own port.
				assertEquals(1, redirecting.getConnectDescriptors().size());
				List<String> received = server.getConnectDescriptors();
				assertEquals(before + 1, received.size());
				assertTrue(received.get(before), received.get(before).contains("(PORT=" + server.getPort() + ")"));
			}
		}
	}

	@Test
	public void resendIsAnsweredBySendingTheConnectAgain() throws Exception
	{
		Properties settings = OracleServer.defaultSettings();
		settings.setProperty("resend", "true");
		try (OracleServer resending = new OracleServer(0, settings);
		    Connection c = DriverManager.getConnection("jdbc:obvivio:oracle://localhost:" + resending.getPort() + ";SID=XE",
		        "scott", "tiger")) {
			List<String> received = resending.getConnectDescriptors();
			// A resend answer makes the driver send the same descriptor a second time.
			assertEquals(2, received.size());
			assertEquals(received.get(0), received.get(1));
		}
	}

	@Test
	public void tnsPropertyConflicts() throws Exception
	{
		// TNSServerName without TNSNamesFile gives 7025; combining TNS properties with a host or
		// with serverType gives 7026, naming the clashing pair.
		SQLException noFile = connectFails("jdbc:obvivio:oracle://;TNSServerName=second");
		assertEquals(message(7025, "TNSServerName", "TNSNamesFile"), noFile.getMessage());
		SQLException withServer = connectFails("jdbc:obvivio:oracle://localhost;TNSNamesFile=" + tnsNames + ";TNSServerName=second");
		assertEquals(message(7026, "TNSServerName", "serverName"), withServer.getMessage());
		SQLException withType = connectFails("jdbc:obvivio:oracle://;TNSNamesFile=" + tnsNames + ";serverType=DEDICATED");
		assertEquals(message(7026, "TNSNamesFile", "serverType"), withType.getMessage());
	}

	@Test
	public void unknownEntryNameIsNamedInTheError() throws Exception
	{
		SQLException e = connectFails(url("nosuch"));
		// 7140 names both the missing entry and the file that was searched.
		assertEquals(message(7140, "nosuch", tnsNames.toString()), e.getMessage());
	}
}
