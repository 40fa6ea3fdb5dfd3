package com.obvivio.jdbc.oraclebase;

import com.obvivio.jdbc.extensions.DDBulkLoad;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.ArrayList;
import java.util.List;

/**
 * The bulk loader handed out by DDBulkLoadFactory: its settings, the source rows, the error and
 * warning bookkeeping, and a plain load by INSERT statements, which the Oracle direct-path loader
 * (CursorFetcher) replaces and falls back on.
 */
public class BulkLoadImpl implements DDBulkLoad
{
	private static String footprint = "$Revision: #1 $";

	/** The JDBC connection the rows are loaded through. */
	protected BaseConnection connection;
	protected ConversionContext errors;
	/** Seconds a round trip may take; 0 = no limit. */
	protected long timeout;
	/** The source rows of the running load. */
	protected BulkLoadRows rowState;
	/** The bulkLoadOptions bitmask. */
	protected int flags;
	/** Rows to load at most; -1 = all. */
	protected long maxRows = -1;
	/** Source rows taken so far in the running load. */
	protected long rowCounter;
	/** Numbers of the source rows that failed. */
	protected List<Long> errorRowIds = new ArrayList<Long>();
	protected long errorCount;
	/** Rows that may fail before the load stops; -1 = no limit. */
	protected long errorTolerance = -1;
	protected WarningList warnings = new WarningList();
	/** Rows loaded so far in the running load. */
	protected long fetched;
	/** The errors of the rows that failed, in order. */
	protected List<SQLException> rowErrors = new ArrayList<SQLException>();
	private String tableName;

	public BulkLoadImpl(BaseConnection connection)
	{
		this.connection = connection;
		this.errors = connection != null ? connection.getConversionContext() : new ConversionContext();
		if (connection != null && connection.implConnection != null)
			this.flags = connection.implConnection.getBulkLoadOptions();
	}

	public void setTableName(String tableName)
	{
		this.tableName = tableName;
	}

	public void setErrorTolerance(long errorTolerance)
	{
		this.errorTolerance = errorTolerance;
	}

	/** The table of the load: the text the loader prepares against. */
	public String getSql() throws SQLException
	{
		if (tableName == null || tableName.trim().length() == 0)
			throw errors.createException(7163);
		return tableName;
	}

	/** Rows per round trip; 0 = chosen from the row size. */
	public long getRowCount()
	{
		return 0;
	}

	public long load(ResultSet source) throws SQLException
	{
		if (source == null)
			throw errors.createException(7164);
		getSql();
		rowState = new BulkLoadRows(source);
		fetched = 0;
		errorCount = 0;
		errorRowIds.clear();
		rowErrors.clear();
		return fetchRows();
	}

	/** Keeps the error of a row that failed; the load goes on while the tolerance allows. */
	protected void recordError(SQLException e)
	{
		rowErrors.add(e);
	}

	/** Adds a warning with text message and, when arg is given, the argument after it. */
	protected void addWarning(String message, Object arg)
	{
		String text = message.trim();
		if (arg != null)
			text = text + " " + arg;
		warnings.add(new SQLWarning(text, WarningList.DEFAULT_STATE));
	}

	public SQLWarning getWarnings()
	{
		return warnings.getWarnings();
	}

	/**
	 * Loads the source rows with one INSERT per row through the JDBC connection and returns the
	 * number of rows loaded. Used where the direct path is not available.
	 */
	protected long fetchRows() throws SQLException
	{
		int columns = rowState.getColumnCount();
		StringBuilder sql = new StringBuilder("INSERT INTO ").append(getSql()).append(" VALUES (");
		for (int i = 0; i < columns; i++)
			sql.append(i == 0 ? "?" : ", ?");
		sql.append(')');
		long limit = maxRows < 0 ? Long.MAX_VALUE : maxRows;
		rowCounter = 0;
		PreparedStatement insert = connection.prepareStatement(sql.toString());
		try
		{
			if (timeout > 0)
				insert.setQueryTimeout((int) timeout);
			while (rowCounter < limit && rowState.nextRow())
			{
				rowCounter++;
				try
				{
					for (int i = 0; i < columns; i++)
						insert.setObject(i + 1, rowState.getObject(i));
					insert.executeUpdate();
					fetched++;
				}
				catch (SQLException ex)
				{
					errorRowIds.add(Long.valueOf(rowState.getRowNumber()));
					recordError(ex);
					errorCount++;
					if (errorTolerance != -1 && errorCount > errorTolerance)
					{
						addWarning("Error tolerance limit exceeded.\n", null);
						throw errors.createException(6175, "HY000");
					}
				}
			}
		}
		finally
		{
			insert.close();
		}
		return fetched;
	}

	/** Drops the source rows of the last load. */
	public void close()
	{
		rowState = null;
	}
}
