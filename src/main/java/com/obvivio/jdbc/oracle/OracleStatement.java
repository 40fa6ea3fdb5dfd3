package com.obvivio.jdbc.oracle;

import com.obvivio.jdbc.oraclebase.OracleBaseStatement;

/**
 * The java.sql.Statement of an Oracle connection, made by OracleImplConnection.createStatement.
 */
public class OracleStatement extends OracleBaseStatement
{
	private static String footprint = "$Revision: #1 $";

	/** The Oracle connection the statement belongs to. */
	protected final OracleImplConnection oracleConnection;

	public OracleStatement(OracleImplConnection connection)
	{
		super(connection);
		this.oracleConnection = connection;
	}
}
