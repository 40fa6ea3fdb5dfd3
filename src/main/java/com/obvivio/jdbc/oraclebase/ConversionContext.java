package com.obvivio.jdbc.oraclebase;

import com.obvivio.oracleutil.NetException;
import java.sql.SQLException;

/**
 * The connection's error factory: builds the SQLException of a message id, with its arguments,
 * SQLState and vendor code.
 */
public class ConversionContext
{
	public static final String DEFAULT_STATE = "HY000";
	/** SQLState of a failure of the network layer: connection failure, on which the login retries with encryption. */
	public static final String NETWORK_STATE = "08006";

	private final BaseMessages messages = new BaseMessages();

	public SQLException createException(int id)
	{
		return createException(id, null, DEFAULT_STATE, id);
	}

	public SQLException createException(int id, String sqlState)
	{
		return createException(id, null, sqlState, id);
	}

	public SQLException createException(int id, String[] args)
	{
		return createException(id, args, DEFAULT_STATE, id);
	}

	public SQLException createException(int id, String[] args, String sqlState)
	{
		return createException(id, args, sqlState, id);
	}

	public SQLException createException(int id, String[] args, String sqlState, int vendorCode)
	{
		return new SQLException(messages.getMessage(id, args, false), sqlState, vendorCode);
	}

	public SQLException createException(Exception cause)
	{
		return createException(cause, cause instanceof NetException ? NETWORK_STATE : DEFAULT_STATE);
	}

	public SQLException createException(Exception cause, String sqlState)
	{
		if (cause instanceof SQLException)
			return (SQLException) cause;
		int vendorCode = cause instanceof NetException ? ((NetException) cause).getErrorCode() : 0;
		return new SQLException(cause.getMessage(), sqlState, vendorCode, cause);
	}
}
