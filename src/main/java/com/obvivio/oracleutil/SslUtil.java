package com.obvivio.oracleutil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Layers SSL over a connected socket, set up from the connection properties: keyStore,
 * keyStorePassword and keyPassword give the client key (client authentication); trustStore and
 * trustStorePassword the certificates trusted (else the JVM's default ones);
 * validateServerCertificate=false accepts any server certificate; hostNameInCertificate, when
 * set, must match a DNS name or the common name of the server certificate (a leading "*." matches
 * one label).
 */
public final class SslUtil
{
	private SslUtil()
	{
	}

	/**
	 * An SSL socket over socket, connected to host:port, its handshake done. autoClose closes
	 * socket with the SSL socket; on a failure socket is closed in any case. context null builds
	 * the SSL context from props.
	 */
	public static Socket wrapSocket(String host, int port, Socket socket, boolean autoClose, SSLContext context, Properties props) throws NetException
	{
		try
		{
			if (context == null)
				context = createContext(props);
			SSLSocket ssl = (SSLSocket) context.getSocketFactory().createSocket(socket, host, port, autoClose);
			ssl.setUseClientMode(true);
			ssl.startHandshake();
			boolean validate = !"false".equalsIgnoreCase(SocketUtil.property(props, "validateServerCertificate"));
			String expected = SocketUtil.property(props, "hostNameInCertificate");
			if (validate && expected != null && expected.length() > 0)
			{
				Certificate[] chain = ssl.getSession().getPeerCertificates();
				if (!(chain[0] instanceof X509Certificate) || !matches((X509Certificate) chain[0], expected))
				{
					ssl.close();
					SocketUtil.closeQuietly(socket);
					throw new NetException(7126, expected);
				}
			}
			return ssl;
		}
		catch (IOException e)
		{
			SocketUtil.closeQuietly(socket);
			throw new NetException(7127, String.valueOf(e.getMessage()));
		}
		catch (GeneralSecurityException e)
		{
			SocketUtil.closeQuietly(socket);
			throw new NetException(7127, String.valueOf(e.getMessage()));
		}
	}

	private static SSLContext createContext(Properties props) throws GeneralSecurityException, IOException
	{
		KeyManager[] keyManagers = null;
		String keyStorePath = SocketUtil.property(props, "keyStore");
		if (keyStorePath != null && keyStorePath.length() > 0)
		{
			char[] storePassword = password(SocketUtil.property(props, "keyStorePassword"));
			String keyPassword = SocketUtil.property(props, "keyPassword");
			KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			factory.init(loadStore(keyStorePath, storePassword), keyPassword != null ? keyPassword.toCharArray() : storePassword);
			keyManagers = factory.getKeyManagers();
		}
		TrustManager[] trustManagers = null;
		if ("false".equalsIgnoreCase(SocketUtil.property(props, "validateServerCertificate")))
			trustManagers = new TrustManager[] { new AcceptAll() };
		else
		{
			String trustStorePath = SocketUtil.property(props, "trustStore");
			if (trustStorePath != null && trustStorePath.length() > 0)
			{
				TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				factory.init(loadStore(trustStorePath, password(SocketUtil.property(props, "trustStorePassword"))));
				trustManagers = factory.getTrustManagers();
			}
		}
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers, trustManagers, null);
		return context;
	}

	/** A key store file: PKCS12 for .p12 and .pfx files, else the JVM's default type. */
	private static KeyStore loadStore(String path, char[] password) throws GeneralSecurityException, IOException
	{
		String lower = path.toLowerCase(Locale.ROOT);
		KeyStore store = KeyStore.getInstance(lower.endsWith(".p12") || lower.endsWith(".pfx") ? "PKCS12" : KeyStore.getDefaultType());
		InputStream in = new FileInputStream(path);
		try
		{
			store.load(in, password);
		}
		finally
		{
			in.close();
		}
		return store;
	}

	private static char[] password(String value)
	{
		return value == null ? null : value.toCharArray();
	}

	/** Whether a DNS name of the certificate, or else its common name, matches expected. */
	private static boolean matches(X509Certificate certificate, String expected) throws CertificateParsingException, NetException
	{
		Collection<List<?>> names = certificate.getSubjectAlternativeNames();
		boolean hasDnsName = false;
		if (names != null)
			for (List<?> entry : names)
				if (Integer.valueOf(2).equals(entry.get(0)))
				{
					hasDnsName = true;
					if (nameMatches(String.valueOf(entry.get(1)), expected))
						return true;
				}
		if (hasDnsName)
			return false;
		try
		{
			for (Rdn rdn : new LdapName(certificate.getSubjectX500Principal().getName()).getRdns())
				if ("CN".equalsIgnoreCase(rdn.getType()) && nameMatches(String.valueOf(rdn.getValue()), expected))
					return true;
		}
		catch (InvalidNameException e)
		{
			throw new NetException(7126, expected);
		}
		return false;
	}

	private static boolean nameMatches(String pattern, String name)
	{
		pattern = pattern.toLowerCase(Locale.ROOT);
		name = name.toLowerCase(Locale.ROOT);
		if (pattern.startsWith("*."))
		{
			int dot = name.indexOf('.');
			return dot > 0 && name.substring(dot).equals(pattern.substring(1));
		}
		return pattern.equals(name);
	}

	/** Trusts every server certificate (validateServerCertificate=false). */
	private static final class AcceptAll implements X509TrustManager
	{
		public void checkClientTrusted(X509Certificate[] chain, String authType)
		{
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType)
		{
		}

		public X509Certificate[] getAcceptedIssuers()
		{
			return new X509Certificate[0];
		}
	}
}
