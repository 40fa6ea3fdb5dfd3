/*
 * Checks the login forms other than plain user and password through DriverManager, against servers
 * built by server() or against the StandIn URL. server() starts a server on a free port with the
 * default settings plus name=value overrides, and url() builds its address with extra properties
 * appended. Each test logs on and reads the session's user or role through query. refused expects
 * a connection to fail and returns the SQLException, so tests can check its error code. The
 * Kerberos test also runs a local KDC that must be started before the server is used and is
 * stopped in finally.
 */
package com.obvivio.jdbc.oracle;

import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import stubs.oracle.OracleServer;

/** The login forms besides user and password: Kerberos, NTLM, OS user, SYSDBA, new password, older servers, code page. */
public class LoginTest
{
	/**
	 * The rule gives each test a fresh folder, removed afterwards, for the KDC files and the code
	 * page table.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** A stand-in with the default settings and the given name=value pairs. */
	private static OracleServer server(String... settings) throws Exception
	{
		Properties p = OracleServer.defaultSettings();
		for (String s : settings)
			p.setProperty(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
		return new OracleServer(0, p);
	}

	private static String url(OracleServer server, String properties)
	{
		// properties is appended after ;SID=XE, so it must be empty or start with ;.
		return "jdbc:obvivio:oracle://localhost:" + server.getPort() + ";SID=XE" + properties;
	}

	private static String query(Connection c, String sql) throws SQLException
	{
		try (Statement s = c.createStatement(); ResultSet r = s.executeQuery(sql)) {
			assertTrue(r.next());
			// Only the first column of the first row is returned.
			return r.getString(1);
		}
	}

	private static SQLException refused(String url, String user, String password)
	{
		try (Connection c = DriverManager.getConnection(url, user, password)) {
			fail("connected: " + url);
			// fail throws, so this return is never reached; it is there because the method must
			// return a value.
			return null;
		} catch (SQLException e) {
			return e;
		}
	}

	@Test
	public void kerberosLoginWithAKdcTicketRunsAQueryAsTheMappedUserAndKerberosUIDPasswordAsTheNamedUser() throws Exception
	{
		File dir = folder.newFolder("kdc"), keytab = new File(dir, "all.keytab");
		int port;
		// Binding port 0 yields a free TCP port, and the socket is closed so the KDC can take the
		// port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		SimpleKdcServer kdc = new SimpleKdcServer();
		kdc.setWorkDir(dir);
		kdc.setKdcHost("localhost");
		kdc.setKdcRealm("EXAMPLE.COM");
		kdc.setAllowUdp(false);
		kdc.setKdcTcpPort(port);
		kdc.init();
		kdc.start();
		try (OracleServer server = server("kerberos.service=oracle/localhost@EXAMPLE.COM",
		    "kerberos.keytab=" + keytab, "kerberos.alice@EXAMPLE.COM=ALICE")) {
			// Exports the client and service keys into the same keytab that the server's settings
			// name.
			kdc.createAndExportPrincipals(keytab, "alice", "oracle/localhost");
			// Points Kerberos in this JVM at the krb5.conf the KDC wrote into its work directory;
			// refreshKrb5Config makes the login module read it again.
			System.setProperty("java.security.krb5.conf", new File(dir, "krb5.conf").getPath());
			Map<String, String> options = new HashMap<>();
			options.put("principal", "alice@EXAMPLE.COM");
			options.put("useKeyTab", "true");
			options.put("keyTab", keytab.getPath());
			options.put("doNotPrompt", "true");
			options.put("refreshKrb5Config", "true");
			AppConfigurationEntry entry = new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
			    AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options);
			// This Configuration returns the one keytab entry for any name, so no JAAS file is
			// needed.
			LoginContext login = new LoginContext("client", new Subject(), null, new Configuration() {
				@Override
				public AppConfigurationEntry[] getAppConfigurationEntry(String name)
				{
					return new AppConfigurationEntry[] { entry };
				}
			});
			login.login();
			// The connections open inside doAs so that the driver can find the ticket in the
			// current Subject: kerberos passes no user and is mapped to ALICE by the settings,
			// while kerberosUIDPassword logs on as the named user.
			String user = Subject.doAs(login.getSubject(), (PrivilegedExceptionAction<String>) () -> {
				try (Connection c = DriverManager.getConnection(url(server, ";authenticationMethod=kerberos"));
				    Connection named = DriverManager.getConnection(url(server, ";authenticationMethod=kerberosUIDPassword"), "scott", "tiger")) {
					return query(c, "SELECT USER FROM DUAL") + " " + query(named, "SELECT USER FROM DUAL");
				}
			});
			assertEquals("ALICE SCOTT", user);
		} finally {
			// Stopped in finally so the KDC shuts down even when an assert fails.
			kdc.stop();
		}
	}

	@Test
	public void kerberosWithUserIdPasswordNeedsAPassword() throws Exception
	{
		SQLException e = refused(StandIn.url(";SID=XE;authenticationMethod=kerberosUIDPassword"), "scott", null);
		// With a null password the connection is refused, and the message must equal message 7035
		// from BaseMessages, filled in with the method's name.
		assertEquals(new com.obvivio.jdbc.oraclebase.BaseMessages().getMessage(7035, new String[] { "'kerberosUIDPassword'" }, false),
		    e.getMessage());
	}

	@Test
	public void ntlmLogsOnWithUserAndPasswordAndRefusesAWrongPassword() throws Exception
	{
		try (Connection c = DriverManager.getConnection(StandIn.url(";SID=XE;authenticationMethod=ntlm"), "scott", "tiger")) {
			assertEquals("SCOTT", query(c, "SELECT USER FROM DUAL"));
		}
		// A wrong password must be refused with 1017, the code the other tests also expect for a
		// rejected logon.
		assertEquals(1017, refused(StandIn.url(";SID=XE;authenticationMethod=ntlm"), "scott", "lion").getErrorCode());
	}

	@Test
	public void clientLogsOnAsTheOsUserTheServerKnows() throws Exception
	{
		// The setting maps one OS user on host ws7 to OPS$JOE; another user from the same host is
		// refused with 1017.
		try (OracleServer server = server("osuser.joe@ws7=OPS$JOE")) {
			try (Connection c = DriverManager.getConnection(url(server, ";authenticationMethod=client;clientHostName=ws7;clientUser=joe"))) {
				assertEquals("OPS$JOE", query(c, "SELECT USER FROM DUAL"));
			}
			assertEquals(1017, refused(url(server, ";authenticationMethod=client;clientHostName=ws7;clientUser=eve"), null, null).getErrorCode());
		}
	}

	@Test
	public void sysdbaIsGrantedOnlyToTheMarkedUser() throws Exception
	{
		// Only SYSTEM is marked for SYSDBA, so scott is refused with 1031 even with the right
		// password.
		try (OracleServer server = server("sysdba=SYSTEM")) {
			try (Connection c = DriverManager.getConnection(url(server, ";sysLoginRole=SYSDBA"), "system", "manager")) {
				assertEquals("TRUE", query(c, "SELECT SYS_CONTEXT('USERENV', 'ISDBA') FROM DUAL"));
			}
			SQLException e = refused(url(server, ";sysLoginRole=SYSDBA"), "scott", "tiger");
			assertEquals(1031, e.getErrorCode());
		}
	}

	@Test
	public void newPasswordReplacesThePassword() throws Exception
	{
		try (OracleServer server = server()) {
			Properties p = new Properties();
			p.setProperty("user", "scott");
			p.setProperty("password", "tiger");
			p.setProperty("newPassword", "lion");
			// Logging on with newPassword changes the stored password, so afterwards the old one
			// is refused and the new one accepted.
			DriverManager.getConnection(url(server, ""), p).close();
			assertEquals(1017, refused(url(server, ""), "scott", "tiger").getErrorCode());
			DriverManager.getConnection(url(server, ""), "scott", "lion").close();
		}
	}

	@Test
	public void olderServersTakeTheDesAndTripleDesPasswordAnswers() throws Exception
	{
		// Each ttcVersion from 0 to 2 must accept the right password and refuse a wrong one; the
		// version is the assert message, so a failure names it.
		for (String version : new String[] { "0", "1", "2" }) {
			try (OracleServer server = server("ttcVersion=" + version)) {
				try (Connection c = DriverManager.getConnection(url(server, ""), "scott", "tiger")) {
					assertEquals(version, "SCOTT", query(c, "SELECT USER FROM DUAL"));
				}
				assertEquals(version, 1017, refused(url(server, ""), "scott", "lion").getErrorCode());
			}
		}
	}

	@Test
	public void codePageOverrideEncodesWithItsTable() throws Exception
	{
		// ISO 646-GB: ASCII with the pound sign at 0x23
		StringBuilder table = new StringBuilder();
		for (int b = 0; b < 0x80; b++)
			table.append(String.format("0x%02X 0x%04X%n", b, b == 0x23 ? 0xA3 : b));
		File file = folder.newFile("uk646.t");
		Files.write(file.toPath(), table.toString().getBytes(StandardCharsets.US_ASCII));
		// codePageOverride is given the file's path with its .t suffix removed.
		String path = file.getPath().substring(0, file.getPath().length() - 2);
		try (Connection c = DriverManager.getConnection(StandIn.url(";SID=XE;codePageOverride=" + path), "scott", "tiger")) {
			// With the table, £ is sent as byte 0x23, so ASCII gives 35; a default connection
			// sends it as 163.
			assertEquals("35", query(c, "SELECT ASCII('\u00A3') FROM DUAL"));
		}
		try (Connection c = StandIn.connect()) {
			assertEquals("163", query(c, "SELECT ASCII('\u00A3') FROM DUAL"));
		}
	}

	@Test
	public void codePageOverrideWithAJapaneseSetKeepsJapaneseText() throws Exception
	{
		String text = "\u65E5\u672C\u8A9E";
		// Each code page must carry both the bound text and the literal, so the result is the text
		// twice; the code page is the assert message.
		for (String codePage : new String[] { "MS932", "SJIS", "ENHANCED_SJIS", "MS932 NOCONVERT" }) {
			try (Connection c = DriverManager.getConnection(StandIn.url(";SID=XE;codePageOverride=" + codePage), "scott", "tiger");
			    PreparedStatement p = c.prepareStatement("SELECT ? || '" + text + "' FROM DUAL")) {
				p.setString(1, text);
				try (ResultSet r = p.executeQuery()) {
					assertTrue(r.next());
					assertEquals(codePage, text + text, r.getString(1));
				}
			}
		}
	}
}
