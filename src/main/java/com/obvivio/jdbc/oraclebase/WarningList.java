package com.obvivio.jdbc.oraclebase;

import java.sql.SQLWarning;

/**
 * The warnings a connection collects, by message id, handed out as a java.sql.SQLWarning chain.
 */
public class WarningList
{
	/** SQLState of a warning given without one. */
	public static final String DEFAULT_STATE = "01000";

	private final BaseMessages messages = new BaseMessages();
	private SQLWarning first;
	private SQLWarning last;

	public synchronized void addWarning(int id, String[] args)
	{
		addWarning(id, args, DEFAULT_STATE, id);
	}

	public synchronized void addWarning(int id, String sqlState)
	{
		addWarning(id, null, sqlState, id);
	}

	public synchronized void addWarning(int id, String[] args, String sqlState)
	{
		addWarning(id, args, sqlState, id);
	}

	public synchronized void addWarning(int id, String[] args, String sqlState, int vendorCode)
	{
		add(new SQLWarning(messages.getMessage(id, args, false), sqlState, vendorCode));
	}

	public synchronized void add(SQLWarning warning)
	{
		if (first == null)
			first = warning;
		else
			last.setNextWarning(warning);
		last = warning;
	}

	/** Adds an error as a warning, with its message, SQLState and vendor code. */
	public synchronized void add(java.sql.SQLException error)
	{
		add(new SQLWarning(error.getMessage(), error.getSQLState(), error.getErrorCode(), error));
	}

	/**
	 * The first warning of the chain, or null when there is none.
	 */
	public synchronized SQLWarning getWarnings()
	{
		return first;
	}

	public synchronized void clear()
	{
		first = last = null;
	}
}
