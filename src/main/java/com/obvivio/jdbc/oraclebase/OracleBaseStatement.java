package com.obvivio.jdbc.oraclebase;

import java.sql.SQLException;

/**
 * A JDBC statement of an OracleBaseConnection: a BaseStatement that makes its driver-side
 * statement (BaseImplStatement) through its connection, with the statement's result set type and
 * concurrency.
 */
public abstract class OracleBaseStatement extends BaseStatement
{
	private static String footprint = "$Revision: #1 $";

	/** The driver connection the statement runs on. */
	protected final OracleBaseConnection implConnection;

	protected OracleBaseStatement(OracleBaseConnection implConnection)
	{
		super(implConnection.connection);
		this.implConnection = implConnection;
		this.resultSetHoldability = implConnection.holdable ? java.sql.ResultSet.HOLD_CURSORS_OVER_COMMIT
			: java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT;
	}

	/**
	 * The driver-side statement, made on first use and bound to the connection and to this
	 * statement's warnings.
	 */
	protected BaseImplStatement getImplStatement() throws SQLException
	{
		checkClosed();
		if (implStatement == null)
		{
			BaseImplStatement impl = implConnection.newCursor(resultSetType, resultSetConcurrency);
			impl.init(implConnection, warnings);
			implStatement = impl;
		}
		return implStatement;
	}
}
