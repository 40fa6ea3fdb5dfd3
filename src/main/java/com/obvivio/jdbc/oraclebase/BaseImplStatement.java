package com.obvivio.jdbc.oraclebase;

import java.sql.SQLException;

/**
 * The driver-side half of a statement: runs one SqlStatement on its OracleBaseConnection and keeps
 * the update count of the last run. The connection creates it (createImplStatement / newCursor)
 * and drives it with init, setStatement, execute and close.
 */
public abstract class BaseImplStatement
{
	private static String footprint = "$Revision: #1 $";

	/** The connection the statement runs on; set by init. */
	protected OracleBaseConnection connection;

	/** Where server warnings of this statement go; set by init. */
	protected WarningList warnings;

	/** The statement text to run; set by setStatement. */
	protected SqlStatement statement;

	/** Rows changed by the last execute, -1 before the first one. */
	protected int updateCount = -1;

	/** Rows to ask the server for at a time, 0 for the driver's default; used by execute. */
	protected int fetchSize;

	/** The most rows a query gives, 0 for no limit; used by execute. */
	protected int maxRows;

	protected boolean closed;

	/** Seconds the server is given to answer an execute, 0 for no limit; used by execute. */
	public int queryTimeout;

	/**
	 * Asks the server to stop the call this statement is running, from any thread; nothing happens
	 * when none runs.
	 */
	public void cancel() throws SQLException
	{
	}

	/**
	 * Binds the statement to its connection and warning list. A statement can be initialized
	 * again after close, which starts it afresh.
	 */
	public void init(OracleBaseConnection connection, WarningList warnings)
	{
		this.connection = connection;
		this.warnings = warnings;
		this.statement = null;
		this.updateCount = -1;
		this.closed = false;
	}

	public void setStatement(SqlStatement statement)
	{
		this.statement = statement;
	}

	public int getUpdateCount()
	{
		return updateCount;
	}

	public void setFetchSize(int rows)
	{
		this.fetchSize = rows;
	}

	public void setMaxRows(int rows)
	{
		this.maxRows = rows;
	}

	/**
	 * The rows of the last execute when the statement was a query, else null (it gave an update
	 * count).
	 */
	public RowSource getRows()
	{
		return null;
	}

	/** The values of the '?' parameters (index 0 = parameter 1), null for none; set by setParameters. */
	protected DataValue[] parameters;

	/** Per parameter: the JDBC type registered for an OUT parameter, 0 for an IN parameter. */
	protected int[] outTypes;

	/**
	 * The parameters of the next execute: their values (null for an OUT-only one) and the JDBC
	 * types of the OUT parameters (0 for IN only); null for a statement without parameters.
	 */
	public void setParameters(DataValue[] parameters, int[] outTypes)
	{
		this.parameters = parameters;
		this.outTypes = outTypes;
	}

	/**
	 * The OUT values of the last execute as one row, column i the value of parameter i + 1 (null
	 * for an IN parameter); null when the statement has no OUT parameters.
	 */
	public RowSource getOutValues()
	{
		return null;
	}

	/**
	 * The rows of the REF CURSOR that OUT parameter index (1-based) gave in the last execute; null
	 * when REF CURSORs are not returned as result sets (refCursorSupport=false).
	 */
	public RowSource openCursor(int index) throws SQLException
	{
		return null;
	}

	/**
	 * Runs the statement set by setStatement on the server.
	 */
	public abstract void execute() throws SQLException;

	/**
	 * Frees what the statement holds on the server. Closing twice does nothing.
	 */
	public abstract void close() throws SQLException;
}
