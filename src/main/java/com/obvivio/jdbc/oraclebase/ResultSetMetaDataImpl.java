/*
 * Answers JDBC column-metadata questions by checking a 1-based column number and reading the
 * matching described column. Each per-column method goes through column() first, so an
 * out-of-range number raises error 6032 even where the answer is a constant. Case sensitivity,
 * signedness and writability come from fields of ColumnBase, and any other BaseColumn answers
 * false for them. getColumnCount reports the length of the array given to the constructor.
 */
package com.obvivio.jdbc.oraclebase;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * The java.sql.ResultSetMetaData of a query's rows, read from the described columns (BaseColumn).
 * Oracle has no catalogs and the describe gives no table names, so those are empty.
 */
public class ResultSetMetaDataImpl implements ResultSetMetaData
{
	private static String footprint = "$Revision: #1 $";

	private final BaseColumn[] columns;

	public ResultSetMetaDataImpl(BaseColumn[] columns)
	{
		this.columns = columns;
	}

	private BaseColumn column(int column) throws SQLException
	{
		// The valid range is 1 to columns.length: with 3 columns, 0 or 4 fails with SQLState
		// 07009, and the message gets the bad number and the count. With an empty array every
		// number fails.
		if (column < 1 || column > columns.length)
			throw new ConversionContext().createException(6032,
				new String[] { String.valueOf(column), String.valueOf(columns.length) }, "07009");
		return columns[column - 1];
	}

	@Override
	public int getColumnCount() throws SQLException
	{
		return columns.length;
	}

	@Override
	public boolean isAutoIncrement(int column) throws SQLException
	{
		// Called only for its range check; the column itself is not needed.
		column(column);
		return false;
	}

	/** Text columns compare with case (ColumnBase.caseSensitive). */
	@Override
	public boolean isCaseSensitive(int column) throws SQLException
	{
		BaseColumn c = column(column);
		// A column that is not a ColumnBase reports false.
		return c instanceof ColumnBase && ((ColumnBase) c).caseSensitive;
	}

	@Override
	public boolean isSearchable(int column) throws SQLException
	{
		int type = column(column).getSqlType();
		// The long, BLOB, CLOB and NCLOB types are reported as not searchable; every other type is
		// searchable.
		return type != Types.LONGVARCHAR && type != Types.LONGVARBINARY && type != Types.BLOB
			&& type != Types.CLOB && type != Types.NCLOB;
	}

	@Override
	public boolean isCurrency(int column) throws SQLException
	{
		column(column);
		return false;
	}

	@Override
	public int isNullable(int column) throws SQLException
	{
		return column(column).getNullable();
	}

	@Override
	public boolean isSigned(int column) throws SQLException
	{
		BaseColumn c = column(column);
		return c instanceof ColumnBase && ((ColumnBase) c).signed;
	}

	@Override
	public int getColumnDisplaySize(int column) throws SQLException
	{
		return column(column).getDisplaySize();
	}

	@Override
	public String getColumnLabel(int column) throws SQLException
	{
		return column(column).getColumnLabel();
	}

	@Override
	public String getColumnName(int column) throws SQLException
	{
		return column(column).getColumnName();
	}

	@Override
	public String getSchemaName(int column) throws SQLException
	{
		column(column);
		return "";
	}

	@Override
	public int getPrecision(int column) throws SQLException
	{
		return column(column).getPrecision();
	}

	@Override
	public int getScale(int column) throws SQLException
	{
		return column(column).getScale();
	}

	@Override
	public String getTableName(int column) throws SQLException
	{
		column(column);
		return "";
	}

	@Override
	public String getCatalogName(int column) throws SQLException
	{
		column(column);
		return "";
	}

	@Override
	public int getColumnType(int column) throws SQLException
	{
		return column(column).getSqlType();
	}

	@Override
	public String getColumnTypeName(int column) throws SQLException
	{
		return column(column).getSqlTypeName();
	}

	@Override
	public boolean isReadOnly(int column) throws SQLException
	{
		BaseColumn c = column(column);
		// Only a ColumnBase whose writable field is false is read-only; any other column counts as
		// writable, and isWritable returns the negation of this.
		return c instanceof ColumnBase && !((ColumnBase) c).writable;
	}

	@Override
	public boolean isWritable(int column) throws SQLException
	{
		return !isReadOnly(column);
	}

	@Override
	public boolean isDefinitelyWritable(int column) throws SQLException
	{
		column(column);
		// Returns false for every valid column, writable ones included.
		return false;
	}

	/** The Java class of getObject's value for the column's JDBC type. */
	@Override
	public String getColumnClassName(int column) throws SQLException
	{
		// Any type not listed, such as VARCHAR or INTEGER, falls to String. "[B" is the JVM name
		// of byte[].
		switch (column(column).getSqlType())
		{
		case Types.NUMERIC:
		case Types.DECIMAL:
			return "java.math.BigDecimal";
		case Types.REAL:
			return "java.lang.Float";
		case Types.FLOAT:
		case Types.DOUBLE:
			return "java.lang.Double";
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
			return "[B";
		case Types.DATE:
			return "java.sql.Date";
		case Types.TIMESTAMP:
			return "java.sql.Timestamp";
		case Types.BLOB:
			return "java.sql.Blob";
		case Types.CLOB:
		case Types.NCLOB:
			return "java.sql.Clob";
		default:
			return "java.lang.String";
		}
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		// Only this object itself can be returned; any interface it does not implement raises
		// SQLState HY000.
		if (iface.isInstance(this))
			return iface.cast(this);
		throw new SQLException("Not a wrapper for " + iface.getName(), "HY000");
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException
	{
		return iface.isInstance(this);
	}
}
