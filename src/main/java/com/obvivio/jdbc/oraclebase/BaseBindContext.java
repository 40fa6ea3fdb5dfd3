package com.obvivio.jdbc.oraclebase;

import com.obvivio.jdbc.oracle.OracleImplConnection;

/**
 * The connection bind values are written for, with its error factory.
 */
public class BaseBindContext implements ContextSource
{
	private static String footprint = "$Revision: #1 $";

	/** The implementation connection the values go to. */
	public final OracleImplConnection connection;
	/** Its error factory. */
	public final ConversionContext errors;

	public BaseBindContext(OracleImplConnection connection)
	{
		this.connection = connection;
		this.errors = connection.exceptions;
	}

	public ConversionContext context()
	{
		return errors;
	}
}
