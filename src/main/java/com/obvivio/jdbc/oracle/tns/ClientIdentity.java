package com.obvivio.jdbc.oracle.tns;

import java.net.InetAddress;

/**
 * Who connects, as sent in the CID part of the connect data: the program, the client host and
 * the operating-system user (the clientUser property when given).
 */
public class ClientIdentity
{
	public static final String PROGRAM = "JDBC Connect Client";

	private final String host;
	private final String user;

	public ClientIdentity(String clientUser)
	{
		String name;
		try
		{
			name = InetAddress.getLocalHost().getHostName();
		}
		catch (Exception ex)
		{
			name = "localhost";
		}
		host = name;
		user = (clientUser != null && clientUser.length() > 0)
			? clientUser : System.getProperty("user.name", "");
	}

	public String getProgram()
	{
		return PROGRAM;
	}

	public String getHost()
	{
		return host;
	}

	public String getUser()
	{
		return user;
	}
}
