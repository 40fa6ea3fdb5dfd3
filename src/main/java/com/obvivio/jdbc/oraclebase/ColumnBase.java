package com.obvivio.jdbc.oraclebase;

import com.obvivio.oracleutil.CharacterConverter;

import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.Properties;

/**
 * Result column metadata: names, JDBC type, sizes and flags as reported through
 * ResultSetMetaData, and the converter of the column's text.
 */
public abstract class ColumnBase implements ColumnDescriptor, BaseColumn
{
	private static String footprint = "$Revision: #1 $";

	/** 0 no nulls, 1 nullable, 2 unknown (ResultSetMetaData.columnNullable...). */
	public int nullable;
	public String columnName;
	public String columnLabel;
	public String sqlTypeName;
	public int sqlType;
	public int displaySize;
	public int precision;
	public int columnScale;
	/** Largest value size in bytes (the fetch buffer size). */
	public int maxLength;
	/** Declared length in characters (character columns). */
	public int charLength;
	public boolean caseSensitive;
	public boolean signed;
	public boolean writable;
	public boolean xmlType;
	/** 0 not streamed, 1 the value is streamed (LONG, LOBs). */
	public int streamType;
	public CharacterConverter charConverter;

	/** Resets every field to the defaults of an unknown, nullable, writable column. */
	public void initDefaults()
	{
		nullable = ResultSetMetaData.columnNullableUnknown;
		columnName = "";
		columnLabel = "";
		sqlTypeName = "";
		sqlType = Types.OTHER;
		displaySize = 0;
		precision = 0;
		columnScale = 0;
		maxLength = 0;
		charLength = 0;
		caseSensitive = false;
		signed = true;
		writable = true;
		xmlType = false;
		streamType = 0;
		charConverter = null;
	}

	public void setSqlType(int sqlType)
	{
		this.sqlType = sqlType;
	}

	public int getSqlType()
	{
		return sqlType;
	}

	public int getPrecision()
	{
		return precision;
	}

	public String getColumnName()
	{
		return columnName;
	}

	public String getColumnLabel()
	{
		return columnLabel;
	}

	public String getSqlTypeName()
	{
		return sqlTypeName;
	}

	public int getDisplaySize()
	{
		return displaySize;
	}

	public int getNullable()
	{
		return nullable;
	}

	public int getScale()
	{
		return columnScale;
	}

	public CharacterConverter getConverter(Properties properties)
	{
		return charConverter;
	}

	public int getMaxLength()
	{
		return maxLength;
	}

	/** The Java charset name of the column's text. */
	public String getCharsetName()
	{
		return "UTF-8";
	}
}
