package com.obvivio.jdbc.oracle.tns;

/**
 * The CONNECT_DATA of a descriptor: SID or SERVICE_NAME, SERVER (dedicated/shared), UR and the
 * failover mode.
 */
public class TnsConnectData
{
	private final String sid;
	private final String serviceName;
	private final String serverType;
	private final String ur;
	private final FailoverSettings failover;

	public TnsConnectData(String sid, String serviceName, String serverType, String ur)
	{
		this(sid, serviceName, serverType, ur, null);
	}

	TnsConnectData(String sid, String serviceName, String serverType, String ur, FailoverSettings failover)
	{
		this.sid = empty(sid) ? null : sid;
		this.serviceName = empty(serviceName) ? null : serviceName;
		this.serverType = empty(serverType) ? null : serverType;
		this.ur = empty(ur) ? null : ur;
		this.failover = failover;
	}

	static TnsConnectData fromNode(TnsNode node)
	{
		if (node == null)
			return new TnsConnectData(null, null, null, null, null);
		TnsNode mode = node.child("FAILOVER_MODE");
		return new TnsConnectData(node.childValue("SID"), node.childValue("SERVICE_NAME"),
			node.childValue("SERVER"), node.childValue("UR"),
			mode == null ? null : new FailoverSettings(mode));
	}

	private static boolean empty(String s)
	{
		return s == null || s.length() == 0;
	}

	public String getSid()
	{
		return sid;
	}

	public String getServiceName()
	{
		return serviceName;
	}

	public String getServerType()
	{
		return serverType;
	}

	public String getUR()
	{
		return ur;
	}

	/** The FAILOVER_MODE settings, or null when there are none. */
	public FailoverSettings getFailover()
	{
		return failover;
	}
}
