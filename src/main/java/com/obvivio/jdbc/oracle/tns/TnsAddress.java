package com.obvivio.jdbc.oracle.tns;

/**
 * One network address to dial (protocol, host, port) with the connect data that goes with it.
 * The connection's address list holds TnsDescriptor objects, which are addresses of this kind.
 */
public class TnsAddress
{
	public static final int DEFAULT_PORT = 1521;

	protected TransportProtocol protocol;
	protected String host;
	protected int port;
	protected TnsConnectData connectData;

	protected TnsAddress(TransportProtocol protocol, String host, int port, TnsConnectData connectData)
	{
		this.protocol = protocol;
		this.host = host;
		this.port = port;
		this.connectData = connectData;
	}

	public TransportProtocol getProtocol()
	{
		return protocol;
	}

	public String getHost()
	{
		return host;
	}

	public int getPort()
	{
		return port;
	}

	public TnsConnectData getConnectData()
	{
		return connectData;
	}
}
