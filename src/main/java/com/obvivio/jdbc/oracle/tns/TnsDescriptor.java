package com.obvivio.jdbc.oracle.tns;

import com.obvivio.jdbc.oraclebase.ConversionContext;

import java.sql.SQLException;
import java.util.List;

/**
 * A connect descriptor for one address: where to connect (getAddress), what to ask the listener
 * for (getConnectData), the SDU, and the descriptor text of the CONNECT packet
 * (buildConnectString). Made from the connection properties, from a tnsnames.ora entry
 * (TnsEntry.collectAddresses) or from a listener redirect.
 */
public class TnsDescriptor extends TnsAddress
{
	public static final int DEFAULT_SDU = 8192;

	private final int sdu;
	private final ConversionContext errors;

	/**
	 * From the properties: portNumber null or empty gives 1521; ssl selects TCPS.
	 */
	public TnsDescriptor(String serverName, String portNumber, String serviceName, String sid,
		String serverType, String ur, int sdu, boolean ssl, ConversionContext errors)
		throws SQLException
	{
		super(ssl ? TransportProtocol.SSL : TransportProtocol.TCP, serverName,
			parsePort(portNumber, errors), new TnsConnectData(sid, serviceName, serverType, ur));
		this.sdu = sdu;
		this.errors = errors;
	}

	/**
	 * The descriptor to reconnect to after a listener redirect: the first ADDRESS of the redirect
	 * text gives the new address (NUL-separated parts allowed); its CONNECT_DATA, if any, replaces
	 * the old one. The SDU and the transport of previous are kept unless the text names TCPS.
	 */
	public TnsDescriptor(TnsDescriptor previous, String redirectData)
		throws SQLException
	{
		super(previous.protocol, previous.host, previous.port, previous.connectData);
		this.sdu = previous.sdu;
		this.errors = previous.errors;
		List<TnsNode> nodes;
		try
		{
			nodes = TnsParser.parseNodes(redirectData == null ? "" : redirectData);
		}
		catch (TnsParser.SyntaxException ex)
		{
			throw errors.createException(7142, new String[] { String.valueOf(ex.offset), ex.getMessage() }, "08001");
		}
		TnsNode address = null;
		TnsNode data = null;
		for (TnsNode n : nodes)
		{
			if (address == null)
				address = n.find("ADDRESS");
			if (data == null)
				data = n.find("CONNECT_DATA");
		}
		if (address == null || address.childValue("HOST") == null)
			throw errors.createException(7002, "08001");
		String protocolName = address.childValue("PROTOCOL");
		if (protocolName != null && TransportProtocol.fromKeyword(protocolName) == TransportProtocol.SSL)
			protocol = TransportProtocol.SSL;
		host = address.childValue("HOST");
		port = parsePort(address.childValue("PORT"), errors);
		if (data != null)
			connectData = TnsConnectData.fromNode(data);
	}

	/** For a tnsnames.ora address. */
	TnsDescriptor(TransportProtocol protocol, String host, int port, TnsConnectData connectData, int sdu,
		ConversionContext errors)
	{
		super(protocol, host, port, connectData);
		this.sdu = sdu;
		this.errors = errors;
	}

	static int parsePort(String portNumber, ConversionContext errors)
		throws SQLException
	{
		if (portNumber == null || portNumber.trim().length() == 0)
			return DEFAULT_PORT;
		try
		{
			int port = Integer.parseInt(portNumber.trim());
			if (port > 0 && port <= 65535)
				return port;
		}
		catch (NumberFormatException ex)
		{
		}
		throw errors.createException(7093, new String[] { "portNumber", portNumber }, "08001");
	}

	/** The address this descriptor dials. */
	public TnsAddress getAddress()
	{
		return this;
	}

	public int getSduSize()
	{
		return sdu;
	}

	/**
	 * The descriptor text of the CONNECT packet:
	 * (DESCRIPTION=(ADDRESS=(PROTOCOL=TCP|TCPS)(HOST=h)(PORT=p))(CONNECT_DATA=(SID=s)|(SERVICE_NAME=n)
	 * [(SERVER=t)][(UR=u)](CID=(PROGRAM=..)(HOST=..)(USER=..)))). The SID is used when given, else the
	 * service name; values are escaped with a backslash before ( ) = and \.
	 */
	public String buildConnectString(ClientIdentity client)
	{
		StringBuilder sb = new StringBuilder(256);
		sb.append("(DESCRIPTION=(ADDRESS=(PROTOCOL=").append(protocol.getKeyword())
			.append(")(HOST=").append(TnsParser.escape(host))
			.append(")(PORT=").append(port).append("))(CONNECT_DATA=");
		if (connectData.getSid() != null)
			sb.append("(SID=").append(TnsParser.escape(connectData.getSid())).append(')');
		else if (connectData.getServiceName() != null)
			sb.append("(SERVICE_NAME=").append(TnsParser.escape(connectData.getServiceName())).append(')');
		if (connectData.getServerType() != null)
			sb.append("(SERVER=").append(TnsParser.escape(connectData.getServerType())).append(')');
		if (connectData.getUR() != null)
			sb.append("(UR=").append(TnsParser.escape(connectData.getUR())).append(')');
		sb.append("(CID=(PROGRAM=").append(TnsParser.escape(client.getProgram()))
			.append(")(HOST=").append(TnsParser.escape(client.getHost()))
			.append(")(USER=").append(TnsParser.escape(client.getUser())).append("))))");
		return sb.toString();
	}
}
