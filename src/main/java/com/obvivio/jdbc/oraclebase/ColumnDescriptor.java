package com.obvivio.jdbc.oraclebase;

import com.obvivio.oracleutil.CharacterConverter;

import java.util.Properties;

/**
 * Type metadata that value accessors are built from: a described column, a bind slot or an
 * object attribute.
 */
public interface ColumnDescriptor
{
	/** Digits after the point; for timestamps and intervals the fraction precision. */
	public int getScale();

	/** The JDBC type (java.sql.Types). */
	public int getSqlType();

	/** Digits, characters or (timestamps) the display length, e.g. 26 for TIMESTAMP(6). */
	public int getPrecision();

	/** The character converter of the value's text; null means the connection's. */
	public CharacterConverter getConverter(Properties properties);

	/** Largest value size in bytes, used to size value buffers. */
	public default int getMaxLength()
	{
		return getPrecision();
	}
}
