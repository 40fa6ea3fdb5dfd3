package com.obvivio.jdbc.oraclebase;

import com.obvivio.oracleutil.CharacterConverter;

import java.sql.Types;
import java.util.Properties;

/**
 * Fixed type metadata for values that have no described column, such as the elements built
 * from Java objects for object and collection binds (DEFAULT).
 */
public final class ColumnDescriptors implements ColumnDescriptor
{
	private static String footprint = "$Revision: #1 $";

	/** No declared type: JDBC type OTHER, no precision or scale, the connection's converter. */
	public static final ColumnDescriptor DEFAULT = new ColumnDescriptors(Types.OTHER, 0, 0, 0);

	private final int sqlType;
	private final int precision;
	private final int scale;
	private final int maxLength;

	public ColumnDescriptors(int sqlType, int precision, int scale, int maxLength)
	{
		this.sqlType = sqlType;
		this.precision = precision;
		this.scale = scale;
		this.maxLength = maxLength;
	}

	public int getScale()
	{
		return scale;
	}

	public int getSqlType()
	{
		return sqlType;
	}

	public int getPrecision()
	{
		return precision;
	}

	public CharacterConverter getConverter(Properties properties)
	{
		return null;
	}

	public int getMaxLength()
	{
		return maxLength;
	}
}
