/*
 * Stand-in for an Oracle database server (test support, not part of the driver): the logon forms
 * besides user and password at TTC versions 3-7 (Session): Kerberos and NTLM (NTS) in the network
 * negotiation, the client's OS user, SYSDBA / SYSOPER, a new password, and the DES (TTC 0) and
 * 3DES (TTC 1-2) password answers of older servers.
 *
 * Settings: kerberos.service = the database's service principal, kerberos.keytab = its keytab,
 * kerberos.PRINCIPAL = the database user of a client principal; osuser.OSUSER@MACHINE = the database
 * user of an OS user (CID USER of the connect data) at a client machine (AUTH_MACHINE); sysdba /
 * sysoper = the users granted them (comma-separated); ttcVersion = the TTC version announced
 * (Session). NTLM checks the user's password of user.NAME.
 */
package stubs.oracle;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivilegedExceptionAction;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KeyTab;

import org.bouncycastle.crypto.digests.MD4Digest;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;

/** The logon state of one session beyond the AES password logon. */
public class Logins
{
	static final int MODE_SYSDBA = 0x20, MODE_SYSOPER = 0x40;
	private static final byte[] NTLMSSP = { 'N', 'T', 'L', 'M', 'S', 'S', 'P', 0 };
	private static final String DOMAIN = "STANDIN", SERVER = "ORACLE";

	private final OracleServer server;
	private final SecureRandom random;
	/** The adapter the ANO chose (KERBEROS5 or NTS), null for none; the step of its exchange. */
	private String adapter;
	private int step;
	/** The database user the Kerberos or NTLM exchange proved, else null. */
	private String proven;
	private byte[] challenge;
	/** The session key of a TTC 0-2 logon (8 bytes: DES, 16: 3DES). */
	private byte[] sessionKey;
	/** The mode of the first logon call (its SYSDBA / SYSOPER bits). */
	private int mode;
	/** The client's OS user, from the connect data (Session). */
	String osUser;

	Logins(OracleServer server, SecureRandom random)
	{
		this.server = server;
		this.random = random;
	}

	// ---------------------------------------------------------------- network negotiation

	/**
	 * The client's authentication service offered the adapter name: when the stand-in can run it,
	 * writes the 7 sub-packets choosing it into body and returns true.
	 */
	boolean choose(String name, TtcOut body)
	{
		if (!name.equals("NTS") && !(name.equals("KERBEROS5") && server.settings.getProperty("kerberos.service") != null))
			return false;
		adapter = name;
		byte[] n = name.getBytes(StandardCharsets.US_ASCII);
		body.u16(7).u32(0);
		body.u16(4).u16(5).u32(0x0A200000); // version
		body.u16(2).u16(6).u16(0xFBFF); // status
		body.u16(1).u16(2).u8(1); // adapter number
		body.u16(n.length).u16(0).raw(n); // adapter name
		body.u16(4).u16(3).u32(0).u16(4).u16(3).u32(0).u16(4).u16(3).u32(0);
		return true;
	}

	/**
	 * A network-service message (DE AD BE EF) after the negotiation chose an adapter: one step of
	 * its exchange. False when no adapter runs (the message is the negotiation itself).
	 */
	boolean exchange(TtcIn in, TtcOut out)
	{
		if (adapter == null)
			return false;
		int end = in.pos - 1;
		in.skip(3);
		end += in.u16();
		List<byte[]> values = subPackets(in, end);
		in.pos = end;
		if (adapter.equals("NTS"))
			nts(values, in, out);
		else
			kerberos(values, out);
		step++;
		return true;
	}

	/** The sub-packet values of a network-service message, read up to end. */
	private static List<byte[]> subPackets(TtcIn in, int end)
	{
		List<byte[]> values = new ArrayList<>();
		in.u32(); // version
		int services = in.u16();
		in.u8();
		for (int s = 0; s < services && in.pos < end; s++) {
			in.u16();
			int count = in.u16();
			in.u32();
			for (int k = 0; k < count && in.pos + 4 <= end; k++) {
				int length = in.u16();
				in.u16();
				values.add(in.raw(Math.min(length, end - in.pos)));
			}
		}
		return values;
	}

	/** A network-service reply: one authentication service with the values as sub-packets of the kind, none when empty. */
	private static void reply(TtcOut out, int error, int kind, byte[]... values)
	{
		TtcOut body = new TtcOut();
		boolean service = values.length > 0 || error != 0;
		if (service) {
			body.u16(1).u16(values.length).u32(error);
			for (byte[] v : values)
				body.u16(v.length).u16(kind).raw(v);
		}
		byte[] b = body.bytes();
		out.u32(0xDEADBEEF).u16(13 + b.length).u32(0x0A200000).u16(service ? 1 : 0).u8(0).raw(b);
	}

	/**
	 * NTS: the opening message gets the server's domain and name; the NTLM NEGOTIATE token a
	 * CHALLENGE; the AUTHENTICATE token is checked (the logon then finds the user proven or not);
	 * the closing message needs no answer (the client's end marker 00 00 13 and the next call
	 * follow in the same packet).
	 */
	private void nts(List<byte[]> values, TtcIn in, TtcOut out)
	{
		switch (step) {
		case 0:
			reply(out, 0, 0, DOMAIN.getBytes(StandardCharsets.US_ASCII), SERVER.getBytes(StandardCharsets.US_ASCII));
			break;
		case 1:
			challenge = new byte[8];
			random.nextBytes(challenge);
			reply(out, 0, 1, challengeMessage());
			break;
		case 2:
			proven = values.size() < 2 ? null : authenticate(values.get(1));
			reply(out, 0, 0);
			break;
		default:
			if (in.pos + 3 <= in.buf.length && in.buf[in.pos + 2] == 0x13)
				in.skip(5); // 00 00 13, then the data flags the next call starts with
			adapter = null;
		}
	}

	/** The NTLM CHALLENGE: flags, the server challenge and target information (the domain name). */
	private byte[] challengeMessage()
	{
		byte[] domain = DOMAIN.getBytes(StandardCharsets.UTF_16LE);
		byte[] info = new byte[4 + domain.length + 4];
		info[0] = 2; // MsvAvNbDomainName
		info[2] = (byte) domain.length;
		System.arraycopy(domain, 0, info, 4, domain.length);
		byte[] m = new byte[48 + domain.length + info.length];
		System.arraycopy(NTLMSSP, 0, m, 0, 8);
		m[8] = 2;
		securityBuffer(m, 12, domain.length, 48);
		System.arraycopy(domain, 0, m, 48, domain.length);
		int flags = 0x00000001 | 0x00000004 | 0x00000200 | 0x00080000 | 0x00800000 | 0x20000000 | 0x80000000;
		for (int i = 0; i < 4; i++)
			m[20 + i] = (byte) (flags >>> (8 * i));
		System.arraycopy(challenge, 0, m, 24, 8);
		securityBuffer(m, 40, info.length, 48 + domain.length);
		System.arraycopy(info, 0, m, 48 + domain.length, info.length);
		return m;
	}

	private static void securityBuffer(byte[] m, int at, int length, int offset)
	{
		m[at] = m[at + 2] = (byte) length;
		m[at + 1] = m[at + 3] = (byte) (length >> 8);
		for (int i = 0; i < 4; i++)
			m[at + 4 + i] = (byte) (offset >>> (8 * i));
	}

	/**
	 * Checks an NTLMv2 AUTHENTICATE message: NTProofStr = HMAC-MD5(NTOWFv2, server challenge ||
	 * blob), NTOWFv2 = HMAC-MD5(MD4(UTF-16LE password), UTF-16LE(upper-case user || domain)), with
	 * the password of user.USER. Returns the database user, or null.
	 */
	private String authenticate(byte[] m)
	{
		try {
			if (m.length < 64 || !Arrays.equals(Arrays.copyOf(m, 8), NTLMSSP) || m[8] != 3)
				return null;
			byte[] nt = field(m, 20), domain = field(m, 28), userBytes = field(m, 36);
			String user = new String(userBytes, StandardCharsets.UTF_16LE);
			String password = server.password(user.toUpperCase(Locale.ROOT));
			if (password == null || nt.length < 32)
				return null;
			byte[] p = password.getBytes(StandardCharsets.UTF_16LE);
			MD4Digest md4 = new MD4Digest();
			md4.update(p, 0, p.length);
			byte[] ntHash = new byte[16];
			md4.doFinal(ntHash, 0);
			byte[] identity = (user.toUpperCase(Locale.ROOT) + new String(domain, StandardCharsets.UTF_16LE))
			    .getBytes(StandardCharsets.UTF_16LE);
			byte[] ntowf = hmacMd5(ntHash, identity);
			byte[] blob = Arrays.copyOfRange(nt, 16, nt.length);
			byte[] proof = hmacMd5(ntowf, concat(challenge, blob));
			return MessageDigest.isEqual(proof, Arrays.copyOf(nt, 16)) ? user.toUpperCase(Locale.ROOT) : null;
		} catch (GeneralSecurityException | RuntimeException e) {
			return null;
		}
	}

	private static byte[] field(byte[] m, int at)
	{
		int length = (m[at] & 0xFF) | (m[at + 1] & 0xFF) << 8;
		int offset = (m[at + 4] & 0xFF) | (m[at + 5] & 0xFF) << 8 | (m[at + 6] & 0xFF) << 16 | (m[at + 7] & 0xFF) << 24;
		return Arrays.copyOfRange(m, offset, offset + length);
	}

	private static byte[] hmacMd5(byte[] key, byte[] data) throws GeneralSecurityException
	{
		Mac mac = Mac.getInstance("HmacMD5");
		mac.init(new SecretKeySpec(key, "HmacMD5"));
		return mac.doFinal(data);
	}

	private static byte[] concat(byte[] a, byte[] b)
	{
		byte[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	/**
	 * Kerberos: the closing negotiation message gets the service principal; the client's GSS token
	 * (AP-REQ) is accepted with the service's keytab, the reply carries the AP-REP and the client
	 * principal maps to its database user (kerberos.PRINCIPAL); the client's done message gets an
	 * empty reply.
	 */
	private void kerberos(List<byte[]> values, TtcOut out)
	{
		String service = server.settings.getProperty("kerberos.service");
		switch (step) {
		case 0:
			reply(out, 0, 0, service.getBytes(StandardCharsets.UTF_8));
			break;
		case 1:
			try {
				byte[] token = values.isEmpty() ? new byte[0] : values.get(0);
				KerberosPrincipal principal = new KerberosPrincipal(service);
				Subject subject = new Subject(false, Collections.singleton(principal), Collections.emptySet(),
				    Collections.singleton(KeyTab.getInstance(principal, new File(server.settings.getProperty("kerberos.keytab")))));
				GSSContext context = Subject.doAs(subject, (PrivilegedExceptionAction<GSSContext>) () -> {
					GSSManager manager = GSSManager.getInstance();
					return manager.createContext(manager.createCredential(null, GSSCredential.INDEFINITE_LIFETIME,
					    new Oid("1.2.840.113554.1.2.2"), GSSCredential.ACCEPT_ONLY));
				});
				byte[] answer = context.acceptSecContext(token, 0, token.length);
				if (context.isEstablished())
					proven = server.settings.getProperty("kerberos." + context.getSrcName());
				reply(out, 0, 1, answer == null ? new byte[0] : answer);
			} catch (java.security.PrivilegedActionException | GSSException e) {
				reply(out, 12638, 1); // ORA-12638: credential retrieval failed
			}
			break;
		default:
			reply(out, 0, 0);
			adapter = null;
		}
	}

	// ---------------------------------------------------------------- logon

	/**
	 * Logon step 1 at TTC versions 0-2: the hex AUTH_SESSKEY, the server's session key encrypted
	 * with the verifier (version 0: DES with the first 8 bytes of SHA-1(user || password); 1-2:
	 * 3DES with the first 16), names and password as UTF-16BE since the server character set is
	 * multi-byte. Null for versions 3-7 (AES, Session). An unknown user gets a random verifier.
	 */
	String keys(String user, int mode, int ttcVersion) throws GeneralSecurityException
	{
		this.mode = mode;
		if (ttcVersion >= 3)
			return null;
		String password = server.password(user);
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		sha1.update(unquote(user).getBytes(StandardCharsets.UTF_16BE));
		byte[] verifier = Arrays.copyOf(sha1.digest((password != null ? password : "?" + random.nextLong())
		    .getBytes(StandardCharsets.UTF_16BE)), ttcVersion == 0 ? 8 : 16);
		sessionKey = new byte[verifier.length];
		random.nextBytes(sessionKey);
		return Session.hex(des(Cipher.ENCRYPT_MODE, verifier, sessionKey));
	}

	private static String unquote(String name)
	{
		return name.length() > 1 && name.startsWith("\"") && name.endsWith("\"") ? name.substring(1, name.length() - 1) : name;
	}

	/** True when the logon is not the AES one of Session: TTC 0-2, or no step 1 (external users). */
	boolean handles(byte[] aesKey)
	{
		return sessionKey != null || aesKey == null;
	}

	/**
	 * The second logon call (or the only one of an external logon): the database user it logs on,
	 * else null. TTC 0-2: AUTH_PASSWORD decrypted with the session key must be the user's password;
	 * AUTH_NEWPASSWORD, when sent, then becomes it. External: the user Kerberos or NTLM proved, else
	 * the OS user at the machine (osuser.OSUSER@MACHINE).
	 */
	String check(String user, Map<String, byte[]> values)
	{
		if (sessionKey == null) {
			if (proven != null || step > 0)
				return proven;
			byte[] machine = values.get("AUTH_MACHINE");
			return machine == null ? null : server.settings.getProperty("osuser." + osUser + "@" + new String(machine, StandardCharsets.UTF_8));
		}
		String password = server.password(user);
		String sent = password(values.get("AUTH_PASSWORD")), changed = password(values.get("AUTH_NEWPASSWORD"));
		sessionKey = null;
		if (password == null || !password.equals(sent))
			return null;
		if (changed != null)
			server.settings.setProperty("user." + user, changed);
		return user;
	}

	/** A password answer: hex of the cipher text, then one hex digit with the count of zero pad bytes. */
	private String password(byte[] answer)
	{
		if (answer == null || answer.length < 17 || answer.length % 16 != 1)
			return null;
		try {
			byte[] plain = des(Cipher.DECRYPT_MODE, sessionKey, Session.unhex(Arrays.copyOf(answer, answer.length - 1)));
			int pad = Character.digit(answer[answer.length - 1], 16);
			return pad < 0 || pad > 7 ? null : new String(plain, 0, plain.length - pad, StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return null;
		}
	}

	/** DES-CBC with an 8-byte key, 3DES-CBC (K1 K2 K1) with a 16-byte key; IV 0, no padding. */
	private static byte[] des(int cipherMode, byte[] key, byte[] data) throws GeneralSecurityException
	{
		Cipher c;
		if (key.length == 8) {
			c = Cipher.getInstance("DES/CBC/NoPadding");
			c.init(cipherMode, new SecretKeySpec(key, "DES"), new IvParameterSpec(new byte[8]));
		} else {
			c = Cipher.getInstance("DESede/CBC/NoPadding");
			c.init(cipherMode, new SecretKeySpec(concat(key, Arrays.copyOf(key, 8)), "DESede"), new IvParameterSpec(new byte[8]));
		}
		return c.doFinal(data);
	}

	/** The error refusing the logon of user in the mode asked: 1031 for SYSDBA / SYSOPER not granted, else 0. */
	int refusal(String user)
	{
		if ((mode & MODE_SYSDBA) != 0 && !granted("sysdba", user) || (mode & MODE_SYSOPER) != 0 && !granted("sysoper", user))
			return 1031;
		return 0;
	}

	private boolean granted(String privilege, String user)
	{
		return Arrays.asList(server.settings.getProperty(privilege, "").toUpperCase(Locale.ROOT).split("\\s*,\\s*")).contains(user);
	}

	/** The session has started: SYS_CONTEXT('USERENV', ...) tells its privilege and user. */
	void started(Connection h2) throws SQLException
	{
		try (Statement s = h2.createStatement()) {
			s.execute("CREATE ALIAS IF NOT EXISTS SYS_CONTEXT FOR \"stubs.oracle.Logins.sysContext\"");
		}
		try (PreparedStatement p = h2.prepareStatement("SET @SYSTEM_PRIVILEGE = ?")) {
			p.setString(1, (mode & MODE_SYSDBA) != 0 ? "SYSDBA" : (mode & MODE_SYSOPER) != 0 ? "SYSOPER" : "");
			p.execute();
		}
	}

	/** SYS_CONTEXT('USERENV', 'ISDBA' | 'SESSION_USER' | 'CURRENT_SCHEMA'); other parameters: SessionValues. */
	public static String sysContext(Connection c, String namespace, String parameter) throws SQLException
	{
		if (!"USERENV".equalsIgnoreCase(namespace))
			return null;
		String query = "ISDBA".equalsIgnoreCase(parameter) ? "SELECT CASE WHEN @SYSTEM_PRIVILEGE = 'SYSDBA' THEN 'TRUE' ELSE 'FALSE' END"
		    : "SESSION_USER".equalsIgnoreCase(parameter) ? "SELECT CURRENT_USER"
		    : "CURRENT_SCHEMA".equalsIgnoreCase(parameter) ? "SELECT CURRENT_SCHEMA" : null;
		if (query == null)
			return SessionValues.sysContext(c, parameter);
		try (Statement s = c.createStatement(); ResultSet r = s.executeQuery(query)) {
			return r.next() ? r.getString(1) : null;
		}
	}
}
