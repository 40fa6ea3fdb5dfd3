package com.obvivio.jdbc.oracle;

import com.obvivio.jdbc.oraclebase.BaseImplDatabaseMetaData;

import java.sql.SQLException;

/**
 * The Oracle facts of DatabaseMetaData: product name, the server release read at logon, the
 * session user, and Oracle's terms (schemas, no catalogs).
 */
public class OracleImplDatabaseMetaData extends BaseImplDatabaseMetaData
{
	private static String footprint = "$Revision: #1 $";

	private final OracleImplConnection oracleConnection;

	public OracleImplDatabaseMetaData(OracleImplConnection connection)
	{
		super(connection);
		this.oracleConnection = connection;
	}

	@Override
	public String getDatabaseProductName()
	{
		return "Oracle";
	}

	/**
	 * The release the server reported at logon (e.g. 19.3.0.0.0), or the version number built
	 * from it when the text is not known.
	 */
	@Override
	public String getDatabaseProductVersion() throws SQLException
	{
		if (oracleConnection.schemaName != null)
			return oracleConnection.schemaName;
		long v = oracleConnection.serverVersion;
		return (v / 100000000L) + "." + (v / 1000000L % 100) + "." + (v / 10000L % 100) + "."
			+ (v / 100L % 100) + "." + (v % 100);
	}

	/** serverVersion holds a.b.c.d.e as a*10^8 + b*10^6 + c*10^4 + d*100 + e. */
	@Override
	public int getDatabaseMajorVersion() throws SQLException
	{
		return (int) (oracleConnection.serverVersion / 100000000L);
	}

	@Override
	public int getDatabaseMinorVersion() throws SQLException
	{
		return (int) (oracleConnection.serverVersion / 1000000L % 100);
	}

	@Override
	public String getUserName() throws SQLException
	{
		return oracleConnection.getSqlText();
	}

	@Override
	public String getIdentifierQuoteString()
	{
		return "\"";
	}

	@Override
	public String getSchemaTerm()
	{
		return "schema";
	}

	@Override
	public String getProcedureTerm()
	{
		return "procedure";
	}

	@Override
	public String getCatalogTerm()
	{
		return "";
	}
}
