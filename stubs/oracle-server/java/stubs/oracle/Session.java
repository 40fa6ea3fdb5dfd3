/*
 * Stand-in for an Oracle database server (test support, not part of the driver): one client
 * connection, from CONNECT to logoff: the TNS/TTC state machine answering the driver's calls.
 */
package stubs.oracle;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

class Session implements Runnable
{
	static final String BANNER = "Oracle Database 19c Enterprise Edition Release 19.0.0.0.0 - Production";
	/** The TTC version the stand-in speaks (compile-time capability byte 7). */
	static final int TTC_VERSION = 6;
	static final int CHARSET = Columns.AL32UTF8, NCHARSET = Columns.AL16UTF16;

	private final OracleServer server;
	private final Socket socket;
	private final Tns tns;
	private final SecureRandom random = new SecureRandom();
	/** The database the client named (SID or service name). */
	private String database;
	private int ttcVersion = TTC_VERSION;
	/** The character set the client announced (TTC 2): its SQL text and the text it reads back. */
	private int charset = CHARSET;
	/** True once this connection's first CONNECT was answered with a RESEND. */
	private boolean resent;

	// logon state between the two steps
	private String user;
	private byte[] logonKey;
	private byte[] serverKey;
	private String sessionId, serialNum;

	/** The SQL side, once logged on. */
	private Sql sql;
	/** The describe and direct-path calls of bulk loads. */
	private final DirectPath directPath = new DirectPath(this);
	private final Logins logins;
	/** The user sessions of this connection (resume, switch, logoff), their transactions and breaks. */
	private final Sessions userSessions;

	Session(OracleServer server, Socket socket) throws IOException
	{
		this.server = server;
		this.socket = socket;
		this.tns = new Tns(socket);
		this.logins = new Logins(server, random);
		this.userSessions = new Sessions(server, tns);
	}

	@Override
	public void run()
	{
		try {
			if (!connect())
				return;
			while (true) {
				byte[] request = tns.readData();
				if (request == null)
					break;
				if (tns.type == Tns.MARKER) // a break that came after its call ended (Sessions.run): nothing to interrupt
					continue;
				if (!answer(new TtcIn(request)))
					break;
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			directPath.close();
			userSessions.close();
			if (sql != null) {
				server.sessions.remove(sql);
				sql.close();
			}
			try {
				socket.close();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private static final Pattern SID = Pattern.compile("(?i)\\(\\s*SID\\s*=\\s*([^)\\s]*)\\s*\\)");
	private static final Pattern SERVICE = Pattern.compile("(?i)\\(\\s*SERVICE_NAME\\s*=\\s*([^)\\s]*)\\s*\\)");
	private static final Pattern OS_USER = Pattern.compile("(?i)\\(\\s*USER\\s*=\\s*([^)]*?)\\s*\\)");

	/** CONNECT: ACCEPT for a known SID / service name, else REFUSE. */
	private boolean connect() throws IOException
	{
		if (!tns.read() || tns.type != Tns.CONNECT)
			return false;
		byte[] body = tns.body; // packet offsets - 8
		int clientSdu = ((body[6] & 0xFF) << 8) | (body[7] & 0xFF);
		int length = ((body[16] & 0xFF) << 8) | (body[17] & 0xFF);
		int offset = (((body[18] & 0xFF) << 8) | (body[19] & 0xFF)) - 8;
		String data;
		if (offset + length <= body.length)
			data = new String(body, offset, length, StandardCharsets.ISO_8859_1);
		else { // long connect data comes in the next DATA packet
			if (!tns.read())
				return false;
			data = new String(tns.body, 2, tns.body.length - 2, StandardCharsets.ISO_8859_1);
		}
		int route = Routing.answer(server, tns, data, resent);
		if (route == Routing.RESEND) {
			resent = true;
			return connect();
		}
		if (route == Routing.REDIRECTED)
			return false;
		Matcher sid = SID.matcher(data), service = SERVICE.matcher(data), osUser = OS_USER.matcher(data);
		if (osUser.find())
			logins.osUser = osUser.group(1);
		int error = 0;
		if (sid.find()) {
			database = sid.group(1).toUpperCase(Locale.ROOT);
			if (!server.sids.contains(database))
				error = 12505;
		} else if (service.find()) {
			database = service.group(1).toUpperCase(Locale.ROOT);
			if (!server.services.contains(database))
				error = 12514;
		} else
			error = 12504; // no SID or SERVICE_NAME
		if (error != 0) {
			byte[] text = ("(DESCRIPTION=(TMP=)(VSNNUM=318767104)(ERR=" + error + ")(ERROR_STACK=(ERROR=(CODE=" + error
			    + ")(EMFI=4))))").getBytes(StandardCharsets.ISO_8859_1);
			TtcOut o = new TtcOut().u8(34).u8(0).u16(text.length).raw(text);
			byte[] b = o.bytes();
			tns.write(Tns.REFUSE, 0, b, 0, b.length);
			return false;
		}
		tns.sdu = Math.min(clientSdu == 0 ? 8192 : clientSdu, 32767);
		TtcOut o = new TtcOut();
		o.u16(0x013A).u16(0).u16(tns.sdu).u16(0x7FFF).u16(0x0100).u16(0).u16(0).u8(0).u8(0);
		byte[] b = o.bytes();
		tns.write(Tns.ACCEPT, 0, b, 0, b.length);
		return true;
	}

	/** Answers one request; false when the session ends (logoff). */
	private boolean answer(TtcIn in) throws IOException
	{
		TtcOut out = new TtcOut();
		boolean goOn = true;
		try {
			while (in.more()) {
				int type = in.u8();
				if (type == 0xDE) { // network options negotiation (ANO): DE AD BE EF ...
					if (logins.exchange(in, out)) // a step of the Kerberos / NTS exchange that follows it
						continue;
					Ano.negotiate(server, tns, in, out, logins);
					break;
				}
				if (tns.ano == null && Ano.required(server.settings)) // a required service not negotiated: dropped (ORA-12660)
					return false;
				if (type == 17) { // piggybacked session switch: fn, 0, UB session id, UB serial, UB 1; no reply
					in.skip(2);
					String id = String.valueOf(in.ubInt());
					sql = userSessions.switchTo(id, String.valueOf(in.ubInt()), sql);
					in.ub();
					continue;
				}
				if (type == 1) {
					handshake(out);
					break;
				}
				if (type == 2) {
					dataTypes(in, out);
					break;
				}
				if (type != 3)
					throw new IllegalStateException("message type " + type);
				int fn = in.u8();
				in.u8();
				goOn = call(fn, in, out);
				break;
			}
		} catch (RuntimeException e) {
			out = new TtcOut();
			status(out, 0, 600, "ORA-00600: internal error code, arguments: [stand-in], [" + e + "]", 0, 0);
			e.printStackTrace();
		}
		if (out.out.size() > 0)
			tns.writeData(out.bytes());
		return goOn;
	}

	/** A function call (message type 3). */
	private boolean call(int fn, TtcIn in, TtcOut out)
	{
		switch (fn) {
		case 59: // banner
			out.u8(8);
			byte[] banner = BANNER.getBytes(Columns.charset(charset));
			if (charset == CHARSET)
				out.sb(banner.length).raw(banner).sb(0);
			else // a client not in the server's set reads it length-prefixed
				out.sb(banner.length).clr(banner).sb(0);
			ok(out);
			return true;
		case 0x76:
		case 0x73:
			logon(fn, in, out);
			return true;
		case 0x5E:
			execute(in, out);
			return true;
		case 5: { // fetch: UB cursor, UB row count
			int id = in.ubInt();
			int count = in.ubInt();
			Sql.Cursor c = sql == null ? null : sql.cursors.get(id);
			if (c == null || c.rows == null) {
				status(out, c == null ? 0 : c.fetched, 1403, "ORA-01403: no data found", id, 0);
				return true;
			}
			Binds.describe(c, out);
			rows(c, id, Math.max(count, 1), out);
			return true;
		}
		case 8: // close cursor: UB id
			if (sql != null)
				sql.closeCursor(in.ubInt());
			ok(out);
			return true;
		case 9: // logoff of the session (Sessions.logoff); the client then closes the connection
			ok(out);
			server.loggedOff();
			userSessions.logoff(sql);
			sql = null;
			return true;
		case 14: // commit
		case 15: // rollback
			try {
				Sessions.end(sql, fn == 14);
				ok(out);
			} catch (Sql.OraError e) {
				status(out, 0, e.code, e.getMessage(), 0, 0);
			}
			return true;
		case 10: // reset: close the open cursors
			if (sql != null)
				sql.closeCursors();
			ok(out);
			return true;
		case 98: // describe, direct-path prepare, rows, finish / abort
		case 0x80:
		case 0x81:
		case 0x82:
			directPath.call(fn, in, out, sql, server, database);
			return true;
		case 96: // LOB operation
			Lobs.operation(sql, server.settings, in, out, this);
			return true;
		case 11: // cancel: nothing runs
		case 147: // ping
			ok(out);
			return true;
		default:
			status(out, 0, 3115, "ORA-03115: unsupported network datatype or representation", 0, 0);
			return true;
		}
	}

	/** TTC 1: protocol version, banner, charset, flags, compile-time and runtime capabilities. */
	private void handshake(TtcOut out)
	{
		out.u8(1).u8(TTC_VERSION).u8(0);
		out.raw(BANNER.getBytes(StandardCharsets.US_ASCII)).u8(0);
		out.u16le(CHARSET).u8(0); // charset, flags
		out.u16le(0); // no (u8, u32) entries
		byte[] skipped = new byte[200]; // a server sends some hundred bytes here, which the client skips
		Arrays.fill(skipped, (byte) 0xFF);
		out.u16(skipped.length).raw(skipped);
		byte[] compile = new byte[40];
		compile[7] = (byte) Integer.parseInt(server.settings.getProperty("ttcVersion", String.valueOf(TTC_VERSION)));
		out.u8(compile.length).raw(compile);
		byte[] runtime = new byte[7];
		out.u8(runtime.length).raw(runtime);
	}

	/** TTC 2: the client's charsets and TTC version; the reply confirms the version. */
	private void dataTypes(TtcIn in, TtcOut out)
	{
		charset = in.u8() | in.u8() << 8; // LE
		in.u16(); // national charset (LE)
		in.u8(); // form of use
		boolean negotiated = in.u8() != 0;
		int version = in.u8();
		ttcVersion = negotiated ? version : 0;
		out.u8(2).u16le(CHARSET).u16le(NCHARSET).u8(version);
	}

	// ---------------------------------------------------------------- logon

	/** Logon step 1 (0x76) sends the keys; step 2 (0x73) checks the password, or the only step of an external logon. */
	private void logon(int fn, TtcIn in, TtcOut out)
	{
		in.u8();
		int userLength = in.ubInt();
		int mode = in.ubInt();
		in.u8();
		int pairs = in.ubInt();
		in.u8();
		in.u8();
		String name = new String(text(in, userLength), StandardCharsets.UTF_8);
		Map<String, byte[]> values = new HashMap<>();
		for (int i = 0; i < pairs; i++) {
			in.ub();
			String key = new String(in.clr(), StandardCharsets.UTF_8);
			in.ub();
			byte[] value = in.clr();
			in.ub();
			values.put(key.trim().replace("\0", ""), value);
		}
		try {
			if (fn == 0x76) {
				user = name;
				String oldKey = logins.keys(user, mode, ttcVersion);
				if (oldKey != null) { // TTC 0-2
					pair(out.u8(8).sb(1), "AUTH_SESSKEY", oldKey, 0);
					ok(out);
				} else
					keys(out);
			} else if ((mode & 0x400) != 0) { // a session of another user (Sessions.resume)
				String[] ids = userSessions.resume(database, name, values);
				if (ids == null) {
					status(out, 0, 1017, "ORA-01017: invalid username/password; logon denied", 0, 0);
					return;
				}
				sql = userSessions.get(ids[0]);
				pair(out.u8(8).sb(2), "AUTH_SESSION_ID", ids[0], 0);
				pair(out, "AUTH_SERIAL_NUM", ids[1], 0);
				ok(out);
			} else
				checkPassword(values, out);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Text of the client: raw from one in the server's character set, else length-prefixed (nothing when empty). */
	private byte[] text(TtcIn in, int length)
	{
		return charset == CHARSET ? in.raw(length) : length == 0 ? new byte[0] : in.clr();
	}

	private static void pair(TtcOut out, String key, String value, int flag)
	{
		byte[] k = key.getBytes(StandardCharsets.UTF_8), v = value.getBytes(StandardCharsets.UTF_8);
		out.sb(k.length).clr(k).sb(v.length).clr(v).sb(flag);
	}

	/**
	 * Step 1: key K from the password and a salt (verifier 12: PBKDF2-HMAC-SHA512, AES-256; 11:
	 * SHA-1 with 4 zero bytes, AES-192); AUTH_SESSKEY = hex of AES(K, server key), AUTH_VFR_DATA
	 * = hex of the salt, its flag the verifier type. An unknown user gets keys of a random
	 * password, so the answer comes only after step 2.
	 */
	private void keys(TtcOut out) throws GeneralSecurityException
	{
		String password = server.password(user);
		byte[] salt = new byte[16];
		random.nextBytes(salt);
		int verifier = Integer.parseInt(server.settings.getProperty("verifier", "12"));
		logonKey = verifier == 11 ? sha1Key(password, salt) : pbkdf2Key(password, salt);
		serverKey = new byte[32];
		random.nextBytes(serverKey);
		out.u8(8).sb(2);
		pair(out, "AUTH_SESSKEY", hex(aes(Cipher.ENCRYPT_MODE, logonKey, serverKey)), 0);
		pair(out, "AUTH_VFR_DATA", hex(salt), verifier);
		ok(out);
	}

	private byte[] pbkdf2Key(String password, byte[] salt) throws GeneralSecurityException
	{
		char[] p = password != null ? password.toCharArray() : hex(salt).toCharArray();
		return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512").generateSecret(new PBEKeySpec(p, salt, 4096, 256))
		    .getEncoded();
	}

	private byte[] sha1Key(String password, byte[] salt) throws GeneralSecurityException
	{
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		sha1.update((password != null ? password : hex(salt)).getBytes(StandardCharsets.UTF_8));
		sha1.update(salt);
		return Arrays.copyOf(sha1.digest(), 24);
	}

	/**
	 * Step 2: the client key C = AES^-1(K, AUTH_SESSKEY); the combined key = the first |K| bytes
	 * of SHA-256(server key || C); AUTH_PASSWORD = AES(combined, 16 random bytes || password ||
	 * padding bytes of value p).
	 */
	private void checkPassword(Map<String, byte[]> values, TtcOut out) throws GeneralSecurityException
	{
		String password = server.password(user);
		boolean good = false;
		if (logins.handles(logonKey))
			good = (user = logins.check(user, values)) != null;
		else if (password != null && logonKey != null && values.containsKey("AUTH_SESSKEY") && values.containsKey("AUTH_PASSWORD")) {
			try {
				byte[] clientKey = aes(Cipher.DECRYPT_MODE, logonKey, unhex(values.get("AUTH_SESSKEY")));
				MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
				sha256.update(serverKey);
				sha256.update(clientKey);
				byte[] combined = Arrays.copyOf(sha256.digest(), logonKey.length);
				byte[] plain = aes(Cipher.DECRYPT_MODE, combined, unhex(values.get("AUTH_PASSWORD")));
				int pad = plain[plain.length - 1] & 0xFF;
				if (plain.length > 16 && pad <= plain.length - 16) {
					byte[] sent = Arrays.copyOfRange(plain, 16, plain.length - pad);
					good = MessageDigest.isEqual(sent, password.getBytes(StandardCharsets.UTF_8));
				}
			} catch (GeneralSecurityException | IllegalArgumentException e) {
				good = false;
			}
		}
		logonKey = null;
		if (!good) {
			status(out, 0, 1017, "ORA-01017: invalid username/password; logon denied", 0, 0);
			return;
		}
		if (logins.refusal(user) != 0) {
			status(out, 0, 1031, "ORA-01031: insufficient privileges", 0, 0);
			return;
		}
		try {
			sql = new Sql(Sql.open(server, database, user), user);
			logins.started(sql.h2);
			server.sessions.add(sql);
		} catch (SQLException e) {
			Sql.OraError err = Sql.oracleError(e, null);
			status(out, 0, err.code, err.getMessage(), 0, 0);
			return;
		}
		sessionId = String.valueOf(server.sessionIds.incrementAndGet());
		serialNum = String.valueOf(1000 + random.nextInt(9000));
		userSessions.loggedOn(sessionId, serialNum, sql);
		out.u8(8).sb(2);
		pair(out, "AUTH_SESSION_ID", sessionId, 0);
		pair(out, "AUTH_SERIAL_NUM", serialNum, 0);
		ok(out);
	}

	private static byte[] aes(int mode, byte[] key, byte[] data) throws GeneralSecurityException
	{
		Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
		c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
		return c.doFinal(data);
	}

	/** Upper-case hex text, as the logon values carry keys (also Logins). */
	static String hex(byte[] b)
	{
		StringBuilder s = new StringBuilder();
		for (byte x : b)
			s.append(String.format("%02X", x & 0xFF));
		return s.toString();
	}

	static byte[] unhex(byte[] text)
	{
		byte[] b = new byte[text.length / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(new String(text, 2 * i, 2, StandardCharsets.US_ASCII), 16);
		return b;
	}

	// ---------------------------------------------------------------- SQL

	/** Fn 0x5E (ExecuteMessage.write): parse, execute and, for a query, the first fetch. */
	private void execute(TtcIn in, TtcOut out)
	{
		int options = in.ubInt();
		int callCode = in.ubInt();
		in.u8(); // SQL present
		int sqlLength = in.ubInt();
		in.u8();
		in.ub(); // 13
		in.u8();
		in.u8();
		int cursorId = in.ubInt();
		in.ub();
		in.ub(); // fetch limit
		boolean binds = in.u8() != 0;
		int bindCount = binds ? in.ubInt() : 0;
		if (!binds)
			in.u8();
		in.skip(5);
		if (ttcVersion == 0) // from a server of 10.2 on
			in.skip(5);
		if (ttcVersion == 1) // two zero bytes
			in.skip(2);
		if (ttcVersion >= 2) {
			in.u8();
			in.ub();
		}
		if (ttcVersion >= 4) {
			in.ub();
			in.u8();
			in.u8();
		}
		if (ttcVersion >= 5) {
			in.u8();
			in.ub();
			in.u8();
			in.ub();
			in.ub();
		}
		if (ttcVersion >= 7) {
			in.u8();
			in.ub();
			in.u8();
		}
		String text = Columns.text(text(in, sqlLength), charset);
		in.ub();
		int prefetch = in.ubInt();
		int id = callCode != 0 ? callCode : cursorId;
		if (sql == null) {
			status(out, 0, 1012, "ORA-01012: not logged on", id, 0);
			return;
		}
		sql.charset = charset;
		Binds values = bindCount > 0 ? Binds.read(in, bindCount) : null;
		if ((options & 1) == 0 || text.isEmpty()) {
			status(out, 0, 1003, "ORA-01003: no statement parsed", id, 0);
			return;
		}
		try {
			int cursor = id;
			id = userSessions.run(sql, database, options, () -> Binds.execute(sql, values, cursor, text));
		} catch (Sql.OraError e) {
			status(out, 0, e.code, e.getMessage(), id, 0);
			return;
		}
		Sql.Cursor c = sql.cursors.get(id);
		if (c.rows != null) {
			out.u8(16).sb(c.columns.length);
			for (Columns col : c.columns)
				col.writeDescriptor(out, ttcVersion);
		}
		out.u8(8).sb(3).sb(0).sb(0).sb(id).sb(0).sb(0);
		if (ttcVersion >= 4 || ttcVersion == 0)
			out.sb(0);
		if (values != null)
			values.reply(out);
		if (c.rows == null)
			status(out, sql.updateCount, 0, null, id, 0);
		else if ((options & 0x40) != 0 && prefetch > 0)
			rows(c, id, prefetch, out);
		else
			status(out, 0, 0, null, id, 0);
	}

	/** Up to count rows of the cursor, each as [bit vector] 07 values, then the status. */
	private void rows(Sql.Cursor c, int id, int count, TtcOut out)
	{
		List<byte[][]> rows;
		try {
			rows = sql.fetch(c, count);
		} catch (Sql.OraError e) {
			status(out, c.fetched, e.code, e.getMessage(), id, 0);
			return;
		}
		int n = c.columns.length;
		for (byte[][] row : rows) {
			byte[] bits = new byte[(n + 7) / 8];
			boolean repeats = false;
			for (int i = 0; i < n; i++) {
				if (c.sentAny && Arrays.equals(row[i], c.previous[i]))
					repeats = true;
				else
					bits[i / 8] |= 1 << (i % 8);
			}
			if (repeats)
				out.u8(21).sb(n).raw(bits);
			out.u8(7);
			for (int i = 0; i < n; i++) {
				if ((bits[i / 8] & (1 << (i % 8))) == 0)
					continue;
				if (row[i] != null && c.columns[i].type >= Columns.CLOB && c.columns[i].type <= Columns.BFILE)
					out.sb(row[i].length); // a LOB locator: B4 length, then the bytes
				if (c.columns[i].type == Columns.ROWID || c.columns[i].type == ObjectTypes.NAMED) // not a byte string
					out.raw(row[i] == null ? new byte[1] : row[i]);
				else
					out.clr(row[i]);
				if (c.columns[i].trailer())
					out.sb(0);
			}
			c.previous = row;
			c.sentAny = true;
		}
		if (c.exhausted)
			status(out, c.fetched, 1403, "ORA-01403: no data found", id, rows.size());
		else
			status(out, c.fetched, 0, null, id, rows.size());
	}

	// ---------------------------------------------------------------- status

	private void ok(TtcOut out)
	{
		status(out, 0, 0, null, 0, 0);
	}

	/** Code 4 as StatusMessage.read reads it at TTC version 6 (B2 version prefix). */
	void status(TtcOut out, int rows, int error, String message, int cursor, int fetched)
	{
		out.u8(4);
		if (ttcVersion >= 3 || ttcVersion == 0) // TTC 0: B4 from a server of 10g on
			out.sb(0);
		out.sb(rows).sb(error).sb(cursor).sb(0).sb(fetched).sb(0); // rows, error, cursor, retry, fetched, flags
		out.u8(0).u8(0).sb(0).sb(0).u8(0).u8(0); // opcode, function, flags, flags, warning, type
		out.sb(0).sb(0).u8(0).sb(0).sb(0); // row id
		out.sb(0).u8(0).u8(0).sb(0).sb(0); // flags, flags, count, error position
		out.sb(0).sb(0).u8(0).sb(0);
		if (error != 0)
			out.clr(message);
	}
}
