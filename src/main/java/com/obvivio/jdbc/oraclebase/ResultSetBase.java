package com.obvivio.jdbc.oraclebase;

import java.sql.SQLException;
import java.sql.Types;

/**
 * Base of an object (struct) value: its attribute values, read as columns, its type name, and the
 * connection and error factory it converts through. As a value it reads as a java.sql.Struct.
 */
public abstract class ResultSetBase extends DataValue implements RowSource
{
	private static String footprint = "$Revision: #1 $";

	/** Error factory of the connection, set by setConnection. */
	public ConversionContext context;

	public void setConnection(BaseConnection connection)
	{
		this.connection = connection;
		this.context = connection == null ? null : connection.getConversionContext();
	}

	/** The JDBC type (java.sql.Types) of the attribute at index (0-based). */
	public abstract int getColumnType(int index);

	/** A result set over the attribute values. */
	public abstract Object createResultSet() throws SQLException;

	/** The number of attributes; 0 for a null value. */
	public abstract int getColumnCount();

	/** The value of the attribute at index (0-based); null when it was never set. */
	public abstract DataValue getColumn(int index) throws SQLException;

	/** The type name as schema.type. */
	public abstract String getQualifiedName();

	/** One row, none for a null value. */
	public int getRowCount()
	{
		return isNull ? 0 : 1;
	}

	/** The one row is known at once (getRowCount), so there is no row to move to. */
	public boolean nextRow() throws SQLException
	{
		return false;
	}

	/** The attributes are not described as columns. */
	public BaseColumn getColumnInfo(int index)
	{
		return null;
	}

	/** The value holds nothing on the server. */
	public void close() throws SQLException
	{
	}

	@Override
	public int getSqlType()
	{
		return Types.STRUCT;
	}

	@Override
	public DataValue getRecord(int typeCode, ConversionContext ctx) throws SQLException
	{
		return isNull ? null : this;
	}

	@Override
	public Object getObject(int maxLength, int maxCharLength, int scale, BaseConnection conn,
		ConversionContext ctx) throws SQLException
	{
		if (isNull)
			return null;
		return new StructImpl(conn != null ? conn : connection, this);
	}
}
