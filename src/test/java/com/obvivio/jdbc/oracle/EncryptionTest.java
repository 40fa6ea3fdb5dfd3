/*
 * Tests native network encryption, data integrity and SSL against one OracleServer, started before
 * the tests with an extra SSL port and closed after them. Each positive test logs in with chosen
 * properties, then queryRows creates, fills and reads back a table whose SQL and fetch reply are
 * large. The server's getAlgorithms reports the cipher and checksum it agreed to. The negative
 * tests start their own servers with a rejecting or requiring setting and check the driver's error
 * code.
 */
package com.obvivio.jdbc.oracle;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import stubs.oracle.OracleServer;

/** Native network encryption and data integrity, and SSL, against the stand-in. */
public class EncryptionTest
{
	private static OracleServer server;

	@BeforeClass
	public static void start() throws Exception
	{
		Properties settings = OracleServer.defaultSettings();
		// 0 leaves the SSL port to the server, and tests read it back through getSslPort.
		settings.setProperty("sslPort", "0");
		server = new OracleServer(0, settings);
	}

	@AfterClass
	public static void stop() throws Exception
	{
		server.close();
	}

	/**
	 * nameValues holds name and value pairs; an odd count throws on the missing value.
	 */
	private static Properties props(String... nameValues)
	{
		Properties p = new Properties();
		p.setProperty("user", "scott");
		p.setProperty("password", "tiger");
		for (int i = 0; i < nameValues.length; i += 2)
			p.setProperty(nameValues[i], nameValues[i + 1]);
		return p;
	}

	private static Connection connect(int port, Properties props) throws SQLException
	{
		return DriverManager.getConnection("jdbc:obvivio:oracle://localhost:" + port + ";SID=XE", props);
	}

	/**
	 * Logs in, fills a table and reads it back in one fetch whose reply spans several packets;
	 * the SQL text itself fills more than one packet.
	 */
	private static void queryRows(int port, Properties props, String table) throws SQLException
	{
		// The comment is 9004 chars, which makes the SQL text long.
		String pad = "/*" + ".".repeat(9000) + "*/";
		try (Connection c = connect(port, props); Statement s = c.createStatement()) {
			s.executeUpdate("create table " + table + " (id number(5), v varchar2(600))");
			// The tests share one server, so each one passes its own table name.
			for (int i = 1; i <= 40; i++)
				s.executeUpdate("insert into " + table + " values (" + i + ", rpad('row " + i + "', 500, '.'))");
			// A fetch size of 40 asks for all 40 rows of 500 chars, about 20000 chars, in one
			// fetch.
			s.setFetchSize(40);
			try (ResultSet rs = s.executeQuery("select id, v " + pad + " from " + table + " order by id")) {
				for (int i = 1; i <= 40; i++) {
					assertTrue(rs.next());
					assertEquals(i, rs.getInt(1));
					// rpad pads to 500 chars with dots, so row 1 expects "row 1" followed by 495
					// dots.
					assertEquals(("row " + i + ".".repeat(500)).substring(0, 500), rs.getString(2));
				}
				assertFalse(rs.next());
			}
		}
	}

	/** Native encryption and / or data integrity required, with one algorithm each (null: none). */
	private static Properties required(String cipher, String checksum)
	{
		Properties p = props();
		if (cipher != null) {
			p.setProperty("encryptionLevel", "required");
			// encryptionTypes is given in parentheses, while dataIntegrityTypes is given bare.
			p.setProperty("encryptionTypes", "(" + cipher + ")");
		}
		if (checksum != null) {
			p.setProperty("dataIntegrityLevel", "required");
			p.setProperty("dataIntegrityTypes", checksum);
		}
		return p;
	}

	@Test
	public void rc4WithMd5() throws Exception
	{
		queryRows(server.getPort(), required("RC4_128", "MD5"), "enc_rc4");
		// getAlgorithms gives the cipher first and the checksum second.
		assertArrayEquals(new String[] { "RC4_128", "MD5" }, server.getAlgorithms());
	}

	@Test
	public void tripleDesWithSha1() throws Exception
	{
		queryRows(server.getPort(), required("3DES112", "SHA1"), "enc_3des");
		assertArrayEquals(new String[] { "3DES112", "SHA1" }, server.getAlgorithms());
	}

	@Test
	public void aesAlone() throws Exception
	{
		queryRows(server.getPort(), required("AES256", null), "enc_aes");
		// null in either place means that service was not agreed to.
		assertArrayEquals(new String[] { "AES256", null }, server.getAlgorithms());
	}

	@Test
	public void sha1Alone() throws Exception
	{
		queryRows(server.getPort(), required(null, "SHA1"), "enc_sha1");
		assertArrayEquals(new String[] { null, "SHA1" }, server.getAlgorithms());
	}

	@Test
	public void requiredEncryptionAgainstARejectingServerGives7074() throws Exception
	{
		Properties settings = OracleServer.defaultSettings();
		settings.setProperty("encryptionLevel", "rejected");
		// The client requires both services while the server rejects encryption, and the test
		// expects 7074.
		try (OracleServer rejecting = new OracleServer(0, settings); Connection c = connect(rejecting.getPort(), required("AES256", "SHA1"))) {
			fail("connected");
		} catch (SQLException e) {
			assertEquals(7074, e.getErrorCode());
		}
	}

	@Test
	public void noEncryptionAgainstARequiringServerGives7090Or7083() throws Exception
	{
		Properties settings = OracleServer.defaultSettings();
		settings.setProperty("encryptionLevel", "required");
		settings.setProperty("dataIntegrityLevel", "required");
		try (OracleServer requiring = new OracleServer(0, settings)) {
			// Without any encryption properties, connecting to a server that requires both
			// services gives 7090.
			try (Connection c = connect(requiring.getPort(), props())) {
				fail("connected");
			} catch (SQLException e) {
				assertEquals(7090, e.getErrorCode());
			}
			try (Connection c = connect(requiring.getPort(), required("BLOWFISH", "SHA1"))) { // no encryption service sent
				fail("connected");
			} catch (SQLException e) {
				assertEquals(7083, e.getErrorCode());
			}
		}
	}

	private static Properties ssl(String... nameValues)
	{
		Properties p = props(nameValues);
		// encryptionMethod=SSL makes the connection use SSL, and it is then opened to the server's
		// SSL port.
		p.setProperty("encryptionMethod", "SSL");
		return p;
	}

	@Test
	public void sslWithTheTrustStore() throws Exception
	{
		queryRows(server.getSslPort(), ssl("trustStore", "stubs/oracle-server/trust.p12", "trustStorePassword", "standin",
		    "hostNameInCertificate", "#SERVERNAME#"), "enc_ssl");
	}

	@Test
	public void sslFailsWith08001OnAnUntrustedOrMisnamedCertificate() throws Exception
	{
		// The first case gives no trust store, so the JVM's default certificates are used and must
		// not accept the server's. The second trusts it, but the expected host name must not
		// match.
		for (Properties p : new Properties[] { ssl(), ssl("trustStore", "stubs/oracle-server/trust.p12", "trustStorePassword",
		    "standin", "hostNameInCertificate", "db.example.com") }) {
			try (Connection c = connect(server.getSslPort(), p)) {
				fail("connected: " + p);
			} catch (SQLException e) {
				// Both failures surface as SQL state 08001.
				assertEquals(p.toString(), "08001", e.getSQLState());
			}
		}
	}

	@Test
	public void sslWithoutValidation() throws Exception
	{
		// validateServerCertificate=false accepts the server certificate without any trust store.
		try (Connection c = connect(server.getSslPort(), ssl("validateServerCertificate", "false")); Statement s = c.createStatement();
		    ResultSet rs = s.executeQuery("select 1 from dual")) {
			assertTrue(rs.next());
			assertEquals(1, rs.getInt(1));
		}
	}
}
