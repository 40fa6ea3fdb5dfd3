package com.obvivio.jdbc.oraclebase;

import com.obvivio.jdbc.oracle.RecordValue;
import com.obvivio.jdbc.oracle.TypeDescriptor;

import java.sql.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Map;

/**
 * The java.sql.Array of a collection value: its element type and its elements as Java objects.
 */
public class ArrayImpl implements Array
{
	private static String footprint = "$Revision: #1 $";

	private final BaseConnection connection;
	private RecordValue value;

	public ArrayImpl(BaseConnection connection, RecordValue value)
	{
		this.connection = connection;
		this.value = value;
	}

	/** The collection value behind this Array, for binding it. */
	public RecordValue toValue()
	{
		return value;
	}

	private RecordValue checkValue() throws SQLException
	{
		if (value == null)
			throw connection.getConversionContext().createException(7100);
		return value;
	}

	/** schema.type for object and collection elements, else the SQL type name (e.g. NUMBER). */
	public String getBaseTypeName() throws SQLException
	{
		TypeDescriptor element = checkValue().definition.elementType;
		if (element.isObject || element.isCollection)
			return element.schemaName + "." + element.typeName;
		return element.baseTypeName;
	}

	public int getBaseType() throws SQLException
	{
		return checkValue().definition.elementType.sqlType;
	}

	public Object getArray() throws SQLException
	{
		DataValue[] values = checkValue().values;
		return values == null ? null : getArray(1, values.length);
	}

	/** Custom type maps are not applied: only a null or empty map is accepted. */
	public Object getArray(Map<String, Class<?>> map) throws SQLException
	{
		checkMap(map);
		return getArray();
	}

	/** count elements from the 1-based index, each as the Java object of its JDBC type. */
	public Object getArray(long index, int count) throws SQLException
	{
		DataValue[] values = checkValue().values;
		if (values == null)
			return null;
		if (index < 1 || count < 0 || index - 1 + count > values.length)
		{
			String[] args = {String.valueOf(index), String.valueOf(count),
				String.valueOf(values.length)};
			throw connection.getConversionContext().createException(7101, args);
		}
		ConversionContext ctx = connection.getConversionContext();
		Object[] elements = new Object[count];
		for (int i = 0; i < count; i++)
		{
			DataValue element = values[(int) index - 1 + i];
			elements[i] = element == null ? null
				: element.getObject(-1, -1, 0, connection, ctx);
		}
		return elements;
	}

	public Object getArray(long index, int count, Map<String, Class<?>> map) throws SQLException
	{
		checkMap(map);
		return getArray(index, count);
	}

	private static void checkMap(Map<String, Class<?>> map) throws SQLException
	{
		if (map != null && !map.isEmpty())
			throw new SQLFeatureNotSupportedException("Custom type maps are not supported.");
	}

	/** Result sets over the elements are not supported. */
	public ResultSet getResultSet() throws SQLException
	{
		throw new SQLFeatureNotSupportedException("Array.getResultSet is not supported.");
	}

	public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLException
	{
		return getResultSet();
	}

	public ResultSet getResultSet(long index, int count) throws SQLException
	{
		return getResultSet();
	}

	public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map)
		throws SQLException
	{
		return getResultSet();
	}

	/** Drops the elements; the Array cannot be read afterwards. */
	public void free() throws SQLException
	{
		value = null;
	}
}
