package com.obvivio.jdbc.oraclebase;

import java.sql.SQLException;

/**
 * The rows a ResultSetImpl reads: the one row of an object value (ResultSetBase), or the rows of a
 * query, which come from the server cursor one after the other.
 */
public interface RowSource
{
	/** The number of columns of each row. */
	public int getColumnCount();

	/** The value of the column at index (0-based) of the current row; null when it was never set. */
	public DataValue getColumn(int index) throws SQLException;

	/**
	 * The number of rows when all are known at once (0 or 1 for an object value); -1 when the rows
	 * come one after the other through nextRow and can be read once only.
	 */
	public int getRowCount();

	/** Moves to the next row (for getRowCount() -1 only); false after the last row. */
	public boolean nextRow() throws SQLException;

	/** The description of the column at index (0-based), or null when the columns are not described. */
	public BaseColumn getColumnInfo(int index);

	/** Frees what the rows hold (a server cursor); closing twice does nothing. */
	public void close() throws SQLException;
}
