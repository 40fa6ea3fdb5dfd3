package com.obvivio.jdbc.oraclebase;

import com.obvivio.jdbc.extensions.DDBulkLoad;

import java.net.Socket;
import java.sql.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Properties;

/**
 * The server-side half of a connection: the base of a driver's implementation connection, which
 * the JDBC-facing BaseConnection drives (connect, log on, statements, transactions, properties).
 */
public abstract class OracleBaseConnection
{
	/** The JDBC connection the application holds. */
	public BaseConnection connection;
	/** The error factory. */
	public ConversionContext exceptions;
	/** The connection properties, as given and completed by the driver. */
	public ConnectionProperties connectionProperties;
	/** Warnings for the application (Connection.getWarnings). */
	public WarningList warnings = new WarningList();
	/** Notices that are only logged. */
	public MessageLog messages = new MessageLog();
	/** Network options shared with the network session. */
	public ConnectionOptions connectionContext = new ConnectionOptions();
	/** How JDBC escapes are translated for this server; set by setup. */
	public OracleFunctionSyntax functionSyntax;
	/**
	 * Set when a break must be sent to the server before the next request (a cancel arrived while
	 * no call was being read); cleared once the break is sent.
	 */
	public volatile boolean breakEnabled;

	/** Defaults for the statements of the connection. */
	public int resultSetType = ResultSet.TYPE_FORWARD_ONLY;
	public boolean autoCommit = true;
	public boolean holdable;

	/** The isolation level set on the server session, -1 when none was set on it yet. */
	protected int transactionIsolation = -1;

	/**
	 * Ties this connection to its JDBC connection, properties and error factory; called once,
	 * before prepareConnection and initialize.
	 */
	public void setup(BaseConnection connection, ConnectionProperties properties, ConversionContext exceptions)
		throws SQLException
	{
		this.connection = connection;
		this.connectionProperties = properties;
		this.exceptions = exceptions;
		setConnectionPhase(1);
		this.functionSyntax = createFunctionSyntax();
	}

	/**
	 * Where the connect sequence is (0 not started, 1 preparing, 2 connecting an address, ...);
	 * nothing reads it back.
	 */
	public void setConnectionPhase(int phase)
	{
	}

	/**
	 * The column description registered under index; the connection registers none, so null.
	 */
	public BaseColumn getColumnInfo(int index)
	{
		return null;
	}

	/**
	 * Checks the property combinations every connection shares: portNumber must be a TCP port.
	 * Drivers add their own rules and call this.
	 */
	public void validateConnectionProperties(ConnectionProperties uri, ConnectionProperties actual)
		throws SQLException
	{
		String port = actual.getProperty("portNumber");
		if (port == null)
			port = uri.getProperty("portNumber");
		if (port != null && port.length() > 0)
		{
			int n = -1;
			try {
				n = Integer.parseInt(port.trim());
			} catch (NumberFormatException e) {
			}
			if (n < 1 || n > 65535)
				throw exceptions.createException(7093, new String[] { "portNumber", port }, "08001");
		}
	}

	/**
	 * A new statement of the connection (the JDBC type and concurrency of its results).
	 */
	public BaseImplStatement newCursor(int resultSetType, int resultSetConcurrency) throws SQLException
	{
		return createImplStatement(resultSetType, resultSetConcurrency);
	}

	/**
	 * Sets the transaction isolation level on the server unless it is already in force.
	 */
	public void applyTransactionIsolation(int level) throws SQLException
	{
		if (level == transactionIsolation)
			return;
		setTransactionIsolation(level);
		transactionIsolation = level;
	}

	/**
	 * Whether the server answers within timeout seconds (0 = no limit): runs a query that reads
	 * no table.
	 */
	protected boolean pingServer(int timeout)
	{
		Statement statement = null;
		try {
			statement = connection.createStatement();
			if (timeout > 0)
				statement.setQueryTimeout(timeout);
			statement.execute("SELECT 1 FROM DUAL");
			return true;
		} catch (SQLException e) {
			return false;
		} finally {
			if (statement != null)
				try {
					statement.close();
				} catch (SQLException e) {
				}
		}
	}

	/**
	 * The service name the session is connected to, as the server reports it.
	 */
	public String queryServiceName() throws SQLException
	{
		Statement statement = connection.createStatement();
		try {
			ResultSet rs = statement.executeQuery("SELECT SYS_CONTEXT('USERENV', 'SERVICE_NAME') FROM DUAL");
			return rs.next() ? rs.getString(1) : null;
		} finally {
			statement.close();
		}
	}

	/**
	 * A value of an internal value code that the driver does not handle itself: one of kind
	 * typeCode (DataValue.TYPE_*, e.g. the NULL attribute of an object value) holding nothing.
	 */
	public DataValue createValue(int typeCode, ColumnDescriptor descriptor)
	{
		return new ObjectValue(connection, typeCode, null);
	}

	/**
	 * A value of kind typeCode (DataValue.TYPE_*) holding value, for binding as an element or
	 * attribute of the given type (ColumnDescriptors.DEFAULT when it has no declared type).
	 */
	public DataValue bindValue(int typeCode, ColumnDescriptor descriptor, Object value) throws SQLException
	{
		return new ObjectValue(connection, typeCode, value);
	}

	// What a driver's connection implements.

	public abstract void prepareConnection(ConnectionProperties info, BaseConnection jdbcConnection,
		ConversionContext conversionContext) throws SQLException;

	/** Connects and logs on. */
	public abstract void initialize() throws SQLException;

	/** Sets up the logged-on session (character sets, session settings). */
	protected abstract void openSession() throws SQLException;

	public abstract void close() throws SQLException;

	public abstract void resetState() throws SQLException;

	protected abstract void resetSession() throws SQLException;

	protected abstract void describeProperties(PropertyInfoList info);

	public abstract String getProperty(String name) throws SQLException;

	public abstract void setProperty(String name, Object value) throws SQLException;

	public abstract void exportProperties(Properties props) throws SQLException;

	protected abstract String setClientInfo(String clientInfo) throws SQLException;

	protected abstract void setSchema(String value, Properties p) throws SQLException;

	protected abstract void applyPendingSession() throws SQLException;

	public abstract void setTimeZone(String timeZone) throws SQLException;

	protected abstract String getConnectionUrl() throws SQLException;

	protected abstract String getServiceName() throws SQLException;

	public abstract String getDatabaseName();

	public abstract String getJavaEncoding();

	public abstract String getServerVersion() throws SQLException;

	public abstract String getCompatibilityFlagsString() throws SQLException;

	public abstract Socket getSocket();

	public abstract int getBulkLoadOptions();

	public abstract int getHoldability();

	protected abstract int getDefaultIsolation() throws SQLException;

	protected abstract void setTransactionIsolation(int level) throws SQLException;

	protected abstract void setSavepoint(String name) throws SQLException;

	protected abstract void releaseSavepoint(String name) throws SQLException;

	protected abstract void rollbackToSavepoint(String name) throws SQLException;

	protected abstract void rollbackAll() throws SQLException;

	protected abstract void closeOpenCursors() throws SQLException;

	protected abstract void cancelOpenCursors() throws SQLException;

	public abstract BaseStatement createStatement();

	protected abstract BaseImplStatement createImplStatement(int resultSetType, int resultSetConcurrency)
		throws SQLException;

	public abstract BaseImplDatabaseMetaData createImplDatabaseMetaData() throws SQLException;

	public abstract OracleFunctionSyntax createFunctionSyntax() throws SQLException;

	public abstract DDBulkLoad createBulkLoad() throws SQLException;

	public abstract Array createArray(String typeName, Object[] elements) throws SQLException;

	public abstract Struct createStruct(String typeName, Object[] attributes) throws SQLException;

	protected abstract String[] getAggregateFunctionNames();

	public abstract boolean isSavepointSupported();

	public abstract boolean isNamedParameterSupported();

	public abstract boolean isTransactionSupported();

	public abstract boolean isAutoCloseSupported();

	public abstract boolean isCachingEnabled();

	protected abstract boolean supportsBatching();

	protected abstract boolean supportsBatchUpdates();

	public abstract boolean supportsSavepoints();

	public abstract boolean supportsNamedParameters();

	public abstract boolean supportsCallableStatements();

	public abstract boolean supportsGeneratedKeys();

	public abstract boolean supportsBulkLoad();
}
