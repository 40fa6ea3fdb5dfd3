package com.obvivio.jdbc.oraclebase;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Struct;
import java.util.Map;

/**
 * The java.sql.Struct of an object value: its type name and its attribute values as Java objects.
 */
public class StructImpl implements Struct
{
	private static String footprint = "$Revision: #1 $";

	private final BaseConnection connection;
	private final ResultSetBase value;

	public StructImpl(BaseConnection connection, ResultSetBase value)
	{
		this.connection = connection;
		this.value = value;
	}

	/** The object value behind this Struct, for binding it. */
	public ResultSetBase toValue()
	{
		return value;
	}

	public String getSQLTypeName() throws SQLException
	{
		return value.getQualifiedName();
	}

	/** Each attribute as the Java object of its JDBC type; nested objects are Structs. */
	public Object[] getAttributes() throws SQLException
	{
		ConversionContext ctx = connection.getConversionContext();
		int count = value.getColumnCount();
		Object[] attributes = new Object[count];
		for (int i = 0; i < count; i++)
		{
			DataValue attribute = value.getColumn(i);
			attributes[i] = attribute == null ? null
				: attribute.getObject(-1, -1, 0, connection, ctx);
		}
		return attributes;
	}

	/** Custom type maps are not applied: only a null or empty map is accepted. */
	public Object[] getAttributes(Map<String, Class<?>> map) throws SQLException
	{
		if (map != null && !map.isEmpty())
			throw new SQLFeatureNotSupportedException("Custom type maps are not supported.");
		return getAttributes();
	}
}
