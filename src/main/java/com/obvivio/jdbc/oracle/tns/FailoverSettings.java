package com.obvivio.jdbc.oracle.tns;

/**
 * The FAILOVER_MODE of a connect data: (TYPE=NONE|SESSION|SELECT)(METHOD=BASIC|PRECONNECT)
 * (BACKUP=entry name).
 */
public class FailoverSettings
{
	/** TYPE=NONE or absent: only the connection is failed over. */
	public static final int CONNECT = 1;
	/** TYPE=SESSION: the session state is restored too. */
	public static final int EXTENDED = 2;
	/** TYPE=SELECT: open queries are resumed as well. */
	public static final int SELECT = 3;

	private final int failoverType;
	private final int preconnect;
	private final String backup;

	FailoverSettings(TnsNode mode)
	{
		String type = mode.childValue("TYPE");
		if ("SELECT".equalsIgnoreCase(type))
			failoverType = SELECT;
		else if ("SESSION".equalsIgnoreCase(type))
			failoverType = EXTENDED;
		else
			failoverType = CONNECT;
		preconnect = "PRECONNECT".equalsIgnoreCase(mode.childValue("METHOD")) ? 1 : 0;
		backup = mode.childValue("BACKUP");
	}

	/** 1 connect, 2 extended (TYPE=SESSION), 3 select. */
	public int getFailoverType()
	{
		return failoverType;
	}

	/** 1 for METHOD=PRECONNECT, else 0. */
	public int getPreconnect()
	{
		return preconnect;
	}

	/** The TNS entry of the backup connection, or null. */
	public String getBackup()
	{
		return backup;
	}
}
