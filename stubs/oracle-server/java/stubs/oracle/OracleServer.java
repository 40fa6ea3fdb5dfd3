/*
 * Stand-in for an Oracle database server (test support, not part of the driver). It speaks the
 * server side of the TNS/TTC protocol as the driver in src/main/java writes and reads it, and
 * hands the SQL work to an in-memory H2 database in Oracle mode, one per SID.
 */
package stubs.oracle;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * The listener: java stubs.oracle.OracleServer [port] [settings file]; port 0 takes a free one.
 */
public class OracleServer implements AutoCloseable
{
	final Properties settings;
	final Set<String> sids = new HashSet<>();
	final Set<String> services = new HashSet<>();
	private final ServerSocket listener, tlsListener;
	private volatile boolean closed;
	/** The number of sessions that have logged off, for tests. */
	private volatile int loggedOff;
	/** The admin connection of each H2 database (one per SID or service name), opened on first logon. */
	final Map<String, Connection> databases = new HashMap<>();
	/** Session ids and serial numbers handed out. */
	final AtomicInteger sessionIds = new AtomicInteger(100);
	/** The cipher and checksum names (null = none) the last session negotiated (Ano), for tests. */
	volatile String[] algorithms = new String[2];
	/** The connect descriptors of the CONNECT packets received, in order. */
	final List<String> connectDescriptors = new CopyOnWriteArrayList<>();

	public OracleServer(int port, Properties settings) throws IOException
	{
		this.settings = settings;
		for (String s : settings.getProperty("sids", "").split(","))
			sids.add(s.trim().toUpperCase());
		for (String s : settings.getProperty("services", "").split(","))
			services.add(s.trim().toUpperCase());
		listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		tlsListener = Tls.listen(settings);
		for (ServerSocket l : tlsListener == null ? new ServerSocket[] { listener } : new ServerSocket[] { listener, tlsListener }) {
			Thread t = new Thread(() -> accept(l), "oracle-stand-in-listener");
			t.setDaemon(true);
			t.start();
		}
	}

	/** The settings file beside this source tree, stubs/oracle-server/server.properties. */
	public static Properties defaultSettings() throws IOException
	{
		return load("stubs/oracle-server/server.properties");
	}

	static Properties load(String file) throws IOException
	{
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			p.load(in);
		}
		return p;
	}

	/** The SQL side of the sessions logged in now. */
	final Set<Sql> sessions = java.util.concurrent.ConcurrentHashMap.newKeySet();

	/** The number of cursors the logged-in sessions hold open. */
	public int getOpenCursors()
	{
		int n = 0;
		for (Sql s : sessions)
			n += s.cursors.size();
		return n;
	}

	/** The number of sessions that have logged off. */
	public int getLoggedOff()
	{
		return loggedOff;
	}

	synchronized void loggedOff()
	{
		loggedOff++;
	}

	/** The connect descriptors received so far, oldest first. */
	public List<String> getConnectDescriptors()
	{
		return new ArrayList<>(connectDescriptors);
	}

	public int getPort()
	{
		return listener.getLocalPort();
	}

	/** The TLS port (setting sslPort), or -1. */
	public int getSslPort()
	{
		return tlsListener == null ? -1 : tlsListener.getLocalPort();
	}

	public String[] getAlgorithms()
	{
		return algorithms.clone();
	}

	String password(String user)
	{
		return settings.getProperty("user." + user);
	}

	private void accept(ServerSocket listener)
	{
		while (!closed) {
			try {
				Socket s = listener.accept();
				Thread t = new Thread(new Session(this, s), "oracle-stand-in-session");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (!closed)
					e.printStackTrace();
			}
		}
	}

	@Override
	public void close() throws IOException
	{
		closed = true;
		listener.close();
		if (tlsListener != null)
			tlsListener.close();
		synchronized (databases) {
			for (Connection c : databases.values()) {
				try (Statement s = c.createStatement()) {
					s.execute("SHUTDOWN");
				} catch (SQLException e) {
					// already gone
				}
			}
			databases.clear();
		}
	}

	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 1521;
		Properties settings = args.length > 1 ? load(args[1]) : defaultSettings();
		OracleServer server = new OracleServer(port, settings);
		System.out.println("Oracle stand-in listening on localhost:" + server.getPort() + ", SIDs "
		    + server.sids + ", services " + server.services);
		Thread.currentThread().join();
	}
}
