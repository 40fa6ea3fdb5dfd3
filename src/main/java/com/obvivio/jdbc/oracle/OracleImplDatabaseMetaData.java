package com.obvivio.jdbc.oracle;

import com.obvivio.jdbc.oraclebase.BaseImplDatabaseMetaData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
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
		if (oracleConnection.releaseVersion != null)
			return oracleConnection.releaseVersion;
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
		return oracleConnection.getCurrentUser();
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

	/**
	 * The tables and views of ALL_TAB_COMMENTS whose owner and name match the patterns (escape
	 * '\') and whose type is one of types; without BIN$ tables when reportRecycleBin is false.
	 */
	@Override
	public ResultSet getTables(Connection conn, String schemaPattern, String tableNamePattern,
		String[] types) throws SQLException
	{
		StringBuilder sql = new StringBuilder("SELECT NULL AS TABLE_CAT, OWNER AS TABLE_SCHEM, TABLE_NAME,"
			+ " TABLE_TYPE, COMMENTS AS REMARKS, NULL AS TYPE_CAT, NULL AS TYPE_SCHEM, NULL AS TYPE_NAME,"
			+ " NULL AS SELF_REFERENCING_COL_NAME, NULL AS REF_GENERATION FROM SYS.ALL_TAB_COMMENTS"
			+ " WHERE OWNER LIKE ? ESCAPE '\\' AND TABLE_NAME LIKE ? ESCAPE '\\'");
		if (types != null)
		{
			sql.append(" AND TABLE_TYPE IN (NULL");
			for (int i = 0; i < types.length; i++)
				sql.append(", ?");
			sql.append(')');
		}
		if (!oracleConnection.reportRecycleBin)
			sql.append(" AND TABLE_NAME NOT LIKE ?");
		sql.append(" ORDER BY TABLE_TYPE, TABLE_SCHEM, TABLE_NAME");
		PreparedStatement statement = conn.prepareStatement(sql.toString());
		int index = 1;
		statement.setString(index++, schemaPattern == null ? "%" : schemaPattern);
		statement.setString(index++, tableNamePattern == null ? "%" : tableNamePattern);
		for (int i = 0; types != null && i < types.length; i++)
			statement.setString(index++, types[i]);
		if (!oracleConnection.reportRecycleBin)
			statement.setString(index++, "BIN$%");
		statement.closeOnCompletion();
		return statement.executeQuery();
	}
}
