/*
 * Answers JDBC metadata questions for one BaseConnection in three ways. Facts that depend on the
 * server, and the table listing, are forwarded on every call to the BaseImplDatabaseMetaData given
 * at construction. The driver's identity comes from BaseDriver constants, and most capability
 * answers and limits are fixed literals here. The connection and URL are kept to be handed back,
 * to answer isReadOnly at call time, and to pass into the table query. The instance fields are
 * final and set once in the constructor, so answers can change over time only through the
 * connection or the delegate.
 */
package com.obvivio.jdbc.oraclebase;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * The java.sql.DatabaseMetaData of a BaseConnection: the product, version, user and terms from
 * the driver connection (BaseImplDatabaseMetaData), the driver's name and version, the URL, and
 * what the connection supports. Of the catalog queries only getTables is supported (through the
 * driver connection); the others (getColumns ...) throw SQLFeatureNotSupportedException; limits
 * are reported as 0 (not known).
 */
public class BaseDatabaseMetaData implements DatabaseMetaData
{
	private static String footprint = "$Revision: #1 $";

	/**
	 * The owning connection. getConnection returns it, isReadOnly asks it on every call, and
	 * getTables passes it to the delegate so the query runs on this same connection.
	 */
	private final BaseConnection connection;

	/**
	 * The delegate for every answer that varies by server or session: terms, versions, user name,
	 * default isolation, several supports* flags, and getTables. Nothing it returns is cached
	 * here, so each call reaches the delegate again.
	 */
	private final BaseImplDatabaseMetaData impl;

	/**
	 * Stored exactly as passed and returned unchanged by getURL. No null check is made, so a null
	 * URL is reported back as null.
	 */
	private final String url;

	/**
	 * @param connection the JDBC connection
	 * @param impl the driver connection's facts
	 * @param url the URL the connection was opened with
	 */
	public BaseDatabaseMetaData(BaseConnection connection, BaseImplDatabaseMetaData impl, String url)
	{
		// No argument is validated. A null connection or impl fails only later, when a method that
		// dereferences it runs, such as isReadOnly or getCatalogTerm, and then it throws
		// NullPointerException.
		this.connection = connection;
		this.impl = impl;
		this.url = url;
	}

	/**
	 * Returns the exception rather than throwing it, so each caller writes "throw
	 * notSupported(...)" and the compiler sees that the method ends there. SQLState 0A000 is the
	 * standard class for an unsupported feature. For example, "getColumns" yields the message
	 * "getColumns is not supported by this driver."
	 */
	private static SQLException notSupported(String what)
	{
		return new SQLFeatureNotSupportedException(what + " is not supported by this driver.", "0A000");
	}

	@Override
	public boolean allProceduresAreCallable() throws SQLException
	{
		return false;
	}

	@Override
	public boolean allTablesAreSelectable() throws SQLException
	{
		return true;
	}

	@Override
	public boolean autoCommitFailureClosesAllResultSets() throws SQLException
	{
		return false;
	}

	@Override
	public boolean dataDefinitionCausesTransactionCommit() throws SQLException
	{
		// Fixed answer that does not depend on the delegate or the server version.
		return true;
	}

	@Override
	public boolean dataDefinitionIgnoredInTransactions() throws SQLException
	{
		return false;
	}

	@Override
	public boolean deletesAreDetected(int type) throws SQLException
	{
		return false;
	}

	@Override
	public boolean doesMaxRowSizeIncludeBlobs() throws SQLException
	{
		return false;
	}

	@Override
	public boolean generatedKeyAlwaysReturned() throws SQLException
	{
		return false;
	}

	@Override
	public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException
	{
		throw notSupported("getAttributes");
	}

	@Override
	public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException
	{
		throw notSupported("getBestRowIdentifier");
	}

	@Override
	public String getCatalogSeparator() throws SQLException
	{
		// Empty because catalogs are not used: every supportsCatalogsIn* method returns false and
		// getCatalogs throws.
		return "";
	}

	@Override
	public String getCatalogTerm() throws SQLException
	{
		// Taken from the delegate instead of a literal, as are the procedure and schema terms.
		return impl.getCatalogTerm();
	}

	@Override
	public ResultSet getCatalogs() throws SQLException
	{
		throw notSupported("getCatalogs");
	}

	@Override
	public ResultSet getClientInfoProperties() throws SQLException
	{
		throw notSupported("getClientInfoProperties");
	}

	@Override
	public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException
	{
		throw notSupported("getColumnPrivileges");
	}

	@Override
	public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException
	{
		throw notSupported("getColumns");
	}

	@Override
	public Connection getConnection() throws SQLException
	{
		// Returns the same BaseConnection instance passed to the constructor, not a new wrapper
		// around it.
		return connection;
	}

	@Override
	public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException
	{
		throw notSupported("getCrossReference");
	}

	@Override
	public int getDatabaseMajorVersion() throws SQLException
	{
		return impl.getDatabaseMajorVersion();
	}

	@Override
	public int getDatabaseMinorVersion() throws SQLException
	{
		return impl.getDatabaseMinorVersion();
	}

	@Override
	public String getDatabaseProductName() throws SQLException
	{
		return impl.getDatabaseProductName();
	}

	@Override
	public String getDatabaseProductVersion() throws SQLException
	{
		return impl.getDatabaseProductVersion();
	}

	@Override
	public int getDefaultTransactionIsolation() throws SQLException
	{
		return impl.getDefaultTransactionIsolation();
	}

	@Override
	public int getDriverMajorVersion()
	{
		// The driver version values are compile-time constants of BaseDriver. Unlike the database
		// versions, they never reach the delegate or the server.
		return BaseDriver.MAJOR_VERSION;
	}

	@Override
	public int getDriverMinorVersion()
	{
		return BaseDriver.MINOR_VERSION;
	}

	@Override
	public String getDriverName() throws SQLException
	{
		return BaseDriver.DRIVER_NAME;
	}

	@Override
	public String getDriverVersion() throws SQLException
	{
		// Joined with a dot from the same two constants as getDriverMajorVersion and
		// getDriverMinorVersion. A major of 1 and a minor of 2 would give "1.2".
		return BaseDriver.MAJOR_VERSION + "." + BaseDriver.MINOR_VERSION;
	}

	@Override
	public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException
	{
		throw notSupported("getExportedKeys");
	}

	@Override
	public String getExtraNameCharacters() throws SQLException
	{
		// Under JDBC these are the characters allowed in unquoted identifiers besides letters,
		// digits and underscore, so this reports "$" and "#" as two such extra characters.
		return "$#";
	}

	@Override
	public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException
	{
		throw notSupported("getFunctionColumns");
	}

	@Override
	public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException
	{
		throw notSupported("getFunctions");
	}

	@Override
	public String getIdentifierQuoteString() throws SQLException
	{
		return impl.getIdentifierQuoteString();
	}

	@Override
	public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException
	{
		throw notSupported("getImportedKeys");
	}

	@Override
	public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException
	{
		throw notSupported("getIndexInfo");
	}

	@Override
	public int getJDBCMajorVersion() throws SQLException
	{
		// Fixed at JDBC 4.0 whatever the runtime's java.sql version is.
		return 4;
	}

	@Override
	public int getJDBCMinorVersion() throws SQLException
	{
		return 0;
	}

	@Override
	public int getMaxBinaryLiteralLength() throws SQLException
	{
		// Under JDBC a limit of 0 means no limit or not known. Most getMax* methods here return 0;
		// only the name-length methods return 30.
		return 0;
	}

	@Override
	public int getMaxCatalogNameLength() throws SQLException
	{
		return 0;
	}

	@Override
	public int getMaxCharLiteralLength() throws SQLException
	{
		return 0;
	}

	@Override
	public int getMaxColumnNameLength() throws SQLException
	{
		// A fixed 30, shared with the schema, table and user name limits. It is not asked of the
		// delegate, so it is the same whatever the server reports.
		return 30;
	}

	@Override
	public int getMaxColumnsInGroupBy() throws SQLException
	{
		return 0;
	}

	@Override
	public int getMaxColumnsInIndex() throws SQLException
	{
		return 0;
	}

	@Override
	public int getMaxColumnsInOrderBy() throws SQLException
	{
		return 0;
	}

	@Override
	public int getMaxColumnsInSelect() throws SQLException
	{
		return 0;
	}

	@Override
	public int getMaxColumnsInTable() throws SQLException
	{
		return 0;
	}

	@Override
	public int getMaxConnections() throws SQLException
	{
		return 0;
	}

	@Override
	public int getMaxCursorNameLength() throws SQLException
	{
		return 0;
	}

	@Override
	public int getMaxIndexLength() throws SQLException
	{
		return 0;
	}

	@Override
	public int getMaxProcedureNameLength() throws SQLException
	{
		return 0;
	}

	@Override
	public int getMaxRowSize() throws SQLException
	{
		return 0;
	}

	@Override
	public int getMaxSchemaNameLength() throws SQLException
	{
		return 30;
	}

	@Override
	public int getMaxStatementLength() throws SQLException
	{
		return 0;
	}

	@Override
	public int getMaxStatements() throws SQLException
	{
		return 0;
	}

	@Override
	public int getMaxTableNameLength() throws SQLException
	{
		return 30;
	}

	@Override
	public int getMaxTablesInSelect() throws SQLException
	{
		return 0;
	}

	@Override
	public int getMaxUserNameLength() throws SQLException
	{
		return 30;
	}

	@Override
	public String getNumericFunctions() throws SQLException
	{
		// JDBC expects a comma-separated list here. An empty string lists no functions, and the
		// string, system and time/date lists below are also empty.
		return "";
	}

	@Override
	public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException
	{
		throw notSupported("getPrimaryKeys");
	}

	@Override
	public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException
	{
		throw notSupported("getProcedureColumns");
	}

	@Override
	public String getProcedureTerm() throws SQLException
	{
		return impl.getProcedureTerm();
	}

	@Override
	public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException
	{
		throw notSupported("getProcedures");
	}

	@Override
	public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException
	{
		throw notSupported("getPseudoColumns");
	}

	@Override
	public int getResultSetHoldability() throws SQLException
	{
		// Agrees with supportsResultSetHoldability, which accepts only this value.
		return ResultSet.CLOSE_CURSORS_AT_COMMIT;
	}

	@Override
	public RowIdLifetime getRowIdLifetime() throws SQLException
	{
		return RowIdLifetime.ROWID_VALID_FOREVER;
	}

	@Override
	public String getSQLKeywords() throws SQLException
	{
		return "";
	}

	@Override
	public int getSQLStateType() throws SQLException
	{
		// Reports SQLState codes as SQL-standard values, such as the 0A000 and HY000 this class
		// creates.
		return DatabaseMetaData.sqlStateSQL;
	}

	@Override
	public String getSchemaTerm() throws SQLException
	{
		return impl.getSchemaTerm();
	}

	@Override
	public ResultSet getSchemas() throws SQLException
	{
		throw notSupported("getSchemas");
	}

	@Override
	public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException
	{
		// Both overloads pass the same name to notSupported, so the message does not say which
		// overload was called.
		throw notSupported("getSchemas");
	}

	@Override
	public String getSearchStringEscape() throws SQLException
	{
		// The Java literal is a single backslash. Callers put it before "_" or "%" in a name
		// pattern to match that character literally; in Java source, "EMP\\_X" matches only the
		// name EMP_X.
		return "\\";
	}

	@Override
	public String getStringFunctions() throws SQLException
	{
		return "";
	}

	@Override
	public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException
	{
		throw notSupported("getSuperTables");
	}

	@Override
	public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException
	{
		throw notSupported("getSuperTypes");
	}

	@Override
	public String getSystemFunctions() throws SQLException
	{
		return "";
	}

	@Override
	public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException
	{
		throw notSupported("getTablePrivileges");
	}

	@Override
	public ResultSet getTableTypes() throws SQLException
	{
		throw notSupported("getTableTypes");
	}

	@Override
	public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException
	{
		// The catalog argument is dropped. Only the schema pattern, table pattern and types go to
		// the delegate, together with the connection, so a catalog filter has no effect. How null
		// patterns or types are handled is up to the delegate.
		return impl.getTables(connection, schemaPattern, tableNamePattern, types);
	}

	@Override
	public String getTimeDateFunctions() throws SQLException
	{
		return "";
	}

	@Override
	public ResultSet getTypeInfo() throws SQLException
	{
		throw notSupported("getTypeInfo");
	}

	@Override
	public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException
	{
		throw notSupported("getUDTs");
	}

	@Override
	public String getURL() throws SQLException
	{
		// The constructor's url, unchanged.
		return url;
	}

	@Override
	public String getUserName() throws SQLException
	{
		return impl.getUserName();
	}

	@Override
	public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException
	{
		throw notSupported("getVersionColumns");
	}

	@Override
	public boolean insertsAreDetected(int type) throws SQLException
	{
		return false;
	}

	@Override
	public boolean isCatalogAtStart() throws SQLException
	{
		return true;
	}

	@Override
	public boolean isReadOnly() throws SQLException
	{
		// Asked of the connection on each call, so a setReadOnly made after this object was built
		// is still reflected.
		return connection.isReadOnly();
	}

	@Override
	public boolean locatorsUpdateCopy() throws SQLException
	{
		return true;
	}

	@Override
	public boolean nullPlusNonNullIsNull() throws SQLException
	{
		return true;
	}

	@Override
	public boolean nullsAreSortedAtEnd() throws SQLException
	{
		return false;
	}

	@Override
	public boolean nullsAreSortedAtStart() throws SQLException
	{
		return false;
	}

	@Override
	public boolean nullsAreSortedHigh() throws SQLException
	{
		// Of the four null-ordering answers only "sorted high" is true: nulls compare as greater
		// than every value, so they come last in ascending order and first in descending order.
		return true;
	}

	@Override
	public boolean nullsAreSortedLow() throws SQLException
	{
		return false;
	}

	@Override
	public boolean othersDeletesAreVisible(int type) throws SQLException
	{
		return false;
	}

	@Override
	public boolean othersInsertsAreVisible(int type) throws SQLException
	{
		return false;
	}

	@Override
	public boolean othersUpdatesAreVisible(int type) throws SQLException
	{
		return false;
	}

	@Override
	public boolean ownDeletesAreVisible(int type) throws SQLException
	{
		return false;
	}

	@Override
	public boolean ownInsertsAreVisible(int type) throws SQLException
	{
		return false;
	}

	@Override
	public boolean ownUpdatesAreVisible(int type) throws SQLException
	{
		return false;
	}

	@Override
	public boolean storesLowerCaseIdentifiers() throws SQLException
	{
		return false;
	}

	@Override
	public boolean storesLowerCaseQuotedIdentifiers() throws SQLException
	{
		return false;
	}

	@Override
	public boolean storesMixedCaseIdentifiers() throws SQLException
	{
		return false;
	}

	@Override
	public boolean storesMixedCaseQuotedIdentifiers() throws SQLException
	{
		// Together with storesUpperCaseIdentifiers: an unquoted emp is stored as EMP, while a
		// quoted "Emp" keeps its mixed case.
		return true;
	}

	@Override
	public boolean storesUpperCaseIdentifiers() throws SQLException
	{
		return true;
	}

	@Override
	public boolean storesUpperCaseQuotedIdentifiers() throws SQLException
	{
		return false;
	}

	@Override
	public boolean supportsANSI92EntryLevelSQL() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsANSI92FullSQL() throws SQLException
	{
		return false;
	}

	@Override
	public boolean supportsANSI92IntermediateSQL() throws SQLException
	{
		return false;
	}

	@Override
	public boolean supportsAlterTableWithAddColumn() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsAlterTableWithDropColumn() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsBatchUpdates() throws SQLException
	{
		// One of several supports* answers forwarded to the delegate. Savepoints, stored
		// procedures, named parameters, generated keys and transactions are handled the same way,
		// so these can differ by server.
		return impl.supportsBatchUpdates();
	}

	@Override
	public boolean supportsCatalogsInDataManipulation() throws SQLException
	{
		return false;
	}

	@Override
	public boolean supportsCatalogsInIndexDefinitions() throws SQLException
	{
		return false;
	}

	@Override
	public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException
	{
		return false;
	}

	@Override
	public boolean supportsCatalogsInProcedureCalls() throws SQLException
	{
		return false;
	}

	@Override
	public boolean supportsCatalogsInTableDefinitions() throws SQLException
	{
		return false;
	}

	@Override
	public boolean supportsColumnAliasing() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsConvert() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsConvert(int fromType, int toType) throws SQLException
	{
		// Returns false for every pair of types, whatever the arguments are.
		return false;
	}

	@Override
	public boolean supportsCoreSQLGrammar() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsCorrelatedSubqueries() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsDataManipulationTransactionsOnly() throws SQLException
	{
		return false;
	}

	@Override
	public boolean supportsDifferentTableCorrelationNames() throws SQLException
	{
		return false;
	}

	@Override
	public boolean supportsExpressionsInOrderBy() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsExtendedSQLGrammar() throws SQLException
	{
		return false;
	}

	@Override
	public boolean supportsFullOuterJoins() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsGetGeneratedKeys() throws SQLException
	{
		return impl.supportsGetGeneratedKeys();
	}

	@Override
	public boolean supportsGroupBy() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsGroupByBeyondSelect() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsGroupByUnrelated() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsIntegrityEnhancementFacility() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsLikeEscapeClause() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsLimitedOuterJoins() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsMinimumSQLGrammar() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsMixedCaseIdentifiers() throws SQLException
	{
		return false;
	}

	@Override
	public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsMultipleOpenResults() throws SQLException
	{
		return false;
	}

	@Override
	public boolean supportsMultipleResultSets() throws SQLException
	{
		return false;
	}

	@Override
	public boolean supportsMultipleTransactions() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsNamedParameters() throws SQLException
	{
		return impl.supportsNamedParameters();
	}

	@Override
	public boolean supportsNonNullableColumns() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsOpenCursorsAcrossCommit() throws SQLException
	{
		return false;
	}

	@Override
	public boolean supportsOpenCursorsAcrossRollback() throws SQLException
	{
		return false;
	}

	@Override
	public boolean supportsOpenStatementsAcrossCommit() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsOpenStatementsAcrossRollback() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsOrderByUnrelated() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsOuterJoins() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsPositionedDelete() throws SQLException
	{
		return false;
	}

	@Override
	public boolean supportsPositionedUpdate() throws SQLException
	{
		return false;
	}

	@Override
	public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException
	{
		// Only the forward-only and read-only pair is accepted. TYPE_SCROLL_INSENSITIVE with
		// CONCUR_READ_ONLY gives false, as does TYPE_FORWARD_ONLY with CONCUR_UPDATABLE.
		return type == ResultSet.TYPE_FORWARD_ONLY && concurrency == ResultSet.CONCUR_READ_ONLY;
	}

	@Override
	public boolean supportsResultSetHoldability(int holdability) throws SQLException
	{
		// Only CLOSE_CURSORS_AT_COMMIT is accepted; HOLD_CURSORS_OVER_COMMIT gives false.
		return holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT;
	}

	@Override
	public boolean supportsResultSetType(int type) throws SQLException
	{
		// Agrees with supportsResultSetConcurrency: any type other than TYPE_FORWARD_ONLY is
		// reported as unsupported.
		return type == ResultSet.TYPE_FORWARD_ONLY;
	}

	@Override
	public boolean supportsSavepoints() throws SQLException
	{
		return impl.supportsSavepoints();
	}

	@Override
	public boolean supportsSchemasInDataManipulation() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsSchemasInIndexDefinitions() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsSchemasInProcedureCalls() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsSchemasInTableDefinitions() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsSelectForUpdate() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsStatementPooling() throws SQLException
	{
		return false;
	}

	@Override
	public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException
	{
		return false;
	}

	@Override
	public boolean supportsStoredProcedures() throws SQLException
	{
		return impl.supportsStoredProcedures();
	}

	@Override
	public boolean supportsSubqueriesInComparisons() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsSubqueriesInExists() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsSubqueriesInIns() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsSubqueriesInQuantifieds() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsTableCorrelationNames() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsTransactionIsolationLevel(int level) throws SQLException
	{
		// Only READ_COMMITTED and SERIALIZABLE return true. READ_UNCOMMITTED, REPEATABLE_READ and
		// NONE return false. The default from getDefaultTransactionIsolation comes from the
		// delegate and is not checked against this list.
		return level == Connection.TRANSACTION_READ_COMMITTED || level == Connection.TRANSACTION_SERIALIZABLE;
	}

	@Override
	public boolean supportsTransactions() throws SQLException
	{
		return impl.supportsTransactions();
	}

	@Override
	public boolean supportsUnion() throws SQLException
	{
		return true;
	}

	@Override
	public boolean supportsUnionAll() throws SQLException
	{
		return true;
	}

	@Override
	public boolean updatesAreDetected(int type) throws SQLException
	{
		return false;
	}

	@Override
	public boolean usesLocalFilePerTable() throws SQLException
	{
		return false;
	}

	@Override
	public boolean usesLocalFiles() throws SQLException
	{
		return false;
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		// Unwraps only to a type this object itself is, such as DatabaseMetaData.class or
		// BaseDatabaseMetaData.class. The delegate and the connection are never exposed this way.
		// A null iface throws NullPointerException from isInstance.
		if (iface.isInstance(this))
			return iface.cast(this);
		// HY000 is the general-error SQLState. It is used here because the request names a type
		// this object does not implement, not a missing feature.
		throw new SQLException("Not a wrapper for " + iface.getName(), "HY000");
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException
	{
		// Uses the same test as unwrap, so it returns true exactly when unwrap would succeed with
		// that class.
		return iface.isInstance(this);
	}
}
