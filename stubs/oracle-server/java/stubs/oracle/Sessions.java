/*
 * Stand-in for an Oracle database server (test support, not part of the driver): the user sessions
 * of one client connection (the one logged on with a password, those resumed as other users, the
 * switch between them), their transactions, and the break that cancels a running call.
 */
package stubs.oracle;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

class Sessions
{
	private final OracleServer server;
	private final Tns tns;
	/** The sessions opened on this connection by id: serial number and SQL side. */
	private final Map<String, String> serials = new HashMap<>();
	private final Map<String, Sql> byId = new HashMap<>();
	/** The H2 session id of each SQL side, for CANCEL_SESSION. */
	private final Map<Sql, Integer> h2Ids = new IdentityHashMap<>();
	/** The session logged on with a password; a logoff keeps it for a switch back. */
	private String logonId;
	/** Runs the calls, so that a break can arrive while one runs. */
	private ExecutorService worker;

	Sessions(OracleServer server, Tns tns)
	{
		this.server = server;
		this.tns = tns;
	}

	/** The session logged on with its password. */
	void loggedOn(String id, String serial, Sql sql)
	{
		logonId = id;
		serials.put(id, serial);
		byId.put(id, sql);
	}

	/**
	 * Logon 0x73 in mode 0x400 without a password: a new session of user, granted when
	 * AUTH_SESSION_ID and AUTH_SERIAL_NUM name a session of this connection (the client proves it
	 * holds a logged-on session) and the user is known. Returns {id, serial}, or null (refused).
	 */
	String[] resume(String database, String user, Map<String, byte[]> values)
	{
		byte[] id = values.get("AUTH_SESSION_ID"), serial = values.get("AUTH_SERIAL_NUM");
		if (id == null || serial == null || server.password(user) == null
		    || !new String(serial, StandardCharsets.UTF_8).equals(serials.get(new String(id, StandardCharsets.UTF_8))))
			return null;
		Sql sql;
		try {
			sql = new Sql(Sql.open(server, database, user), user);
			try (Statement st = sql.h2.createStatement()) { // as at a logon (Logins.started)
				st.execute("CREATE ALIAS IF NOT EXISTS SYS_CONTEXT FOR \"stubs.oracle.Logins.sysContext\"");
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
		String newId = String.valueOf(server.sessionIds.incrementAndGet());
		String newSerial = String.valueOf(1000 + ThreadLocalRandom.current().nextInt(9000));
		serials.put(newId, newSerial);
		byId.put(newId, sql);
		server.sessions.add(sql);
		return new String[] { newId, newSerial };
	}

	Sql get(String id)
	{
		return byId.get(id);
	}

	/** TTC 17: the session the following calls run in, when id and serial name one of this connection. */
	Sql switchTo(String id, String serial, Sql current)
	{
		Sql sql = serial.equals(serials.get(id)) ? byId.get(id) : null;
		if (sql == null)
			return current;
		server.sessions.add(sql);
		return sql;
	}

	/**
	 * Logoff (fn 9) of the current session: its work is committed; the logon session is kept for
	 * a switch back, a resumed one ends.
	 */
	void logoff(Sql sql)
	{
		if (sql == null)
			return;
		server.sessions.remove(sql);
		try {
			if (!sql.h2.getAutoCommit())
				sql.h2.commit();
		} catch (SQLException e) {
			// nothing to commit
		}
		for (Map.Entry<String, Sql> e : byId.entrySet())
			if (e.getValue() == sql && !e.getKey().equals(logonId)) {
				byId.remove(e.getKey());
				serials.remove(e.getKey());
				h2Ids.remove(sql);
				sql.close();
				return;
			}
	}

	/** Commit (fn 14) or rollback (fn 15) of the session's transaction. */
	static void end(Sql sql, boolean commit) throws Sql.OraError
	{
		if (sql == null)
			throw new Sql.OraError(1012, "not logged on");
		try {
			if (sql.h2.getAutoCommit())
				return;
			if (commit)
				sql.h2.commit();
			else
				sql.h2.rollback();
		} catch (SQLException e) {
			throw Sql.oracleError(e, null);
		}
	}

	/**
	 * Runs the call while watching the socket: a break marker from the client cancels the running
	 * H2 statement (CANCEL_SESSION), then the markers are exchanged (break from the server, the
	 * client's reset, reset from the server) and the call fails with ORA-01013. Execute option
	 * 0x100 (the client's auto-commit) has the server commit when the call succeeds.
	 */
	int run(Sql sql, String database, int options, Callable<Integer> call) throws Sql.OraError
	{
		try {
			boolean autoCommit = (options & 0x100) != 0;
			if (sql.h2.getAutoCommit() != autoCommit)
				sql.h2.setAutoCommit(autoCommit); // turning it on commits the work so far
			Integer h2Id = h2Ids.get(sql);
			if (h2Id == null) {
				try (Statement st = sql.h2.createStatement(); ResultSet r = st.executeQuery("SELECT SESSION_ID()")) {
					r.next();
					h2Ids.put(sql, h2Id = r.getInt(1));
				}
			}
			if (worker == null)
				worker = Executors.newSingleThreadExecutor(r -> {
					Thread t = new Thread(r, "oracle-stand-in-call");
					t.setDaemon(true);
					return t;
				});
			Future<Integer> result = worker.submit(call);
			boolean broken = false;
			while (true) {
				try {
					Integer id = result.get(10, TimeUnit.MILLISECONDS);
					if (!broken)
						return id;
					break;
				} catch (TimeoutException e) {
					if (!broken && tns.socket.getInputStream().available() > 0) {
						broken = true;
						cancel(database, h2Id);
					}
				} catch (ExecutionException e) {
					if (broken)
						break;
					if (e.getCause() instanceof Sql.OraError)
						throw (Sql.OraError) e.getCause();
					if (e.getCause() instanceof RuntimeException)
						throw (RuntimeException) e.getCause();
					throw new IllegalStateException(e.getCause());
				}
			}
			if (!tns.read() || tns.type != Tns.MARKER) // the client's break
				throw new IOException("break marker expected");
			tns.writeMarker(1);
			if (!tns.read() || tns.type != Tns.MARKER) // the client's reset
				throw new IOException("reset marker expected");
			tns.writeMarker(2);
			throw new Sql.OraError(1013, "user requested cancel of current operation");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (SQLException e) {
			throw Sql.oracleError(e, null);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException(e);
		}
	}

	private void cancel(String database, int h2Id) throws SQLException
	{
		Connection admin;
		synchronized (server.databases) {
			admin = server.databases.get(database);
		}
		try (PreparedStatement p = admin.prepareStatement("CALL CANCEL_SESSION(?)")) {
			p.setInt(1, h2Id);
			p.execute();
		}
	}

	/** The connection ends: every session of it ends. */
	void close()
	{
		for (Sql sql : byId.values()) {
			server.sessions.remove(sql);
			sql.close();
		}
		byId.clear();
		if (worker != null)
			worker.shutdownNow();
	}
}
