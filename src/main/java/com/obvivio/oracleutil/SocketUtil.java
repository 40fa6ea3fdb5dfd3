package com.obvivio.oracleutil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.DriverManager;
import java.util.Properties;

import javax.net.SocketFactory;

/**
 * Opens and sets up the TCP sockets to the server, plain or SSL, from the connection
 * properties. A connect waits at most DriverManager.getLoginTimeout() seconds (0 waits for
 * ever); the SSL properties are SslUtil's.
 */
public final class SocketUtil
{
	private SocketUtil()
	{
	}

	/** A plain TCP socket connected to host:port. */
	public static Socket createSocket(String host, int port, Properties props) throws NetException
	{
		Socket socket = null;
		try
		{
			socket = SocketFactory.getDefault().createSocket();
			socket.connect(new InetSocketAddress(host, port), 1000 * DriverManager.getLoginTimeout());
			return socket;
		}
		catch (IOException e)
		{
			closeQuietly(socket);
			throw new NetException(7124, new String[] { host, String.valueOf(port), String.valueOf(e.getMessage()) });
		}
	}

	/** A TCP socket to host:port that speaks SSL from the start (SslUtil.wrapSocket). */
	public static Socket createSslSocket(String host, int port, Properties props) throws NetException
	{
		Socket socket = createSocket(host, port, props);
		try
		{
			return SslUtil.wrapSocket(host, port, socket, true, null, props);
		}
		catch (NetException e)
		{
			closeQuietly(socket);
			throw e;
		}
	}

	/**
	 * Sets up a connected socket: no Nagle delay, keep-alive, bufferSize bytes of send and receive
	 * buffer and a read timeout of readTimeout milliseconds (0 waits for ever). Setting these
	 * fails only on a closed socket; they are then left as they are, and the next read or write
	 * reports the closed socket.
	 */
	public static void configureSocket(Socket socket, Properties props, int bufferSize, int readTimeout)
	{
		try
		{
			socket.setTcpNoDelay(true);
			socket.setKeepAlive(true);
			socket.setSendBufferSize(bufferSize);
			socket.setReceiveBufferSize(bufferSize);
			socket.setSoTimeout(readTimeout);
		}
		catch (IOException ignore)
		{
		}
	}

	/**
	 * The property name, found in any case of letters (the properties may be held upper-cased),
	 * or null.
	 */
	static String property(Properties props, String name)
	{
		if (props == null)
			return null;
		String value = props.getProperty(name);
		if (value == null)
			value = props.getProperty(name.toUpperCase());
		if (value == null)
			for (String key : props.stringPropertyNames())
				if (key.equalsIgnoreCase(name))
					return props.getProperty(key);
		return value;
	}

	static void closeQuietly(Socket socket)
	{
		if (socket != null)
		{
			try
			{
				socket.close();
			}
			catch (IOException ignore)
			{
			}
		}
	}
}
