package com.obvivio.jdbc.oraclebase;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The facts about a database and its driver connection that java.sql.DatabaseMetaData reports:
 * product name and version, the session user, terms, and what the connection supports. A driver
 * supplies the server-specific ones.
 */
public abstract class BaseImplDatabaseMetaData
{
	private static String footprint = "$Revision: #1 $";

	protected final OracleBaseConnection connection;

	protected BaseImplDatabaseMetaData(OracleBaseConnection connection)
	{
		this.connection = connection;
	}

	public abstract String getDatabaseProductName();

	public abstract String getDatabaseProductVersion() throws SQLException;

	public abstract int getDatabaseMajorVersion() throws SQLException;

	public abstract int getDatabaseMinorVersion() throws SQLException;

	/** The user the session runs as. */
	public abstract String getUserName() throws SQLException;

	/** The string that quotes identifiers, or " " when they can not be quoted. */
	public abstract String getIdentifierQuoteString();

	public abstract String getSchemaTerm();

	public abstract String getProcedureTerm();

	public abstract String getCatalogTerm();

	/**
	 * The rows of DatabaseMetaData.getTables, queried through the JDBC connection conn; a null
	 * pattern or types matches all.
	 */
	public abstract ResultSet getTables(Connection conn, String schemaPattern, String tableNamePattern,
		String[] types) throws SQLException;

	public int getDefaultTransactionIsolation() throws SQLException
	{
		return connection.getDefaultIsolation();
	}

	public boolean supportsTransactions()
	{
		return connection.isTransactionSupported();
	}

	public boolean supportsSavepoints()
	{
		return connection.supportsSavepoints();
	}

	public boolean supportsNamedParameters()
	{
		return connection.supportsNamedParameters();
	}

	public boolean supportsBatchUpdates()
	{
		return connection.supportsBatchUpdates();
	}

	public boolean supportsGetGeneratedKeys()
	{
		return connection.supportsGeneratedKeys();
	}

	public boolean supportsStoredProcedures()
	{
		return connection.supportsCallableStatements();
	}
}
