/*
 * Stand-in for an Oracle database server (test support, not part of the driver): its TLS
 * listener, for the driver's encryptionMethod=SSL.
 */
package stubs.oracle;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class Tls
{
	/**
	 * The server's key and self-signed certificate for localhost (PKCS12); trust.p12 beside it
	 * holds the certificate for the client. Both made once with keytool, password "standin".
	 */
	static final String KEY_STORE = "stubs/oracle-server/server.p12", PASSWORD = "standin";

	private Tls()
	{
	}

	/** A TLS listener on the setting sslPort (0 takes a free one), or null without it. */
	static ServerSocket listen(Properties settings) throws IOException
	{
		String port = settings.getProperty("sslPort");
		if (port == null)
			return null;
		try (InputStream in = new FileInputStream(KEY_STORE)) {
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(in, PASSWORD.toCharArray());
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(store, PASSWORD.toCharArray());
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keys.getKeyManagers(), null, null);
			return context.getServerSocketFactory().createServerSocket(Integer.parseInt(port.trim()), 50,
			    InetAddress.getLoopbackAddress());
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}
}
