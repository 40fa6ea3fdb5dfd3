package com.obvivio.jdbc.oraclebase;

/**
 * One result column as JDBC reports it (ResultSetMetaData): names, JDBC type and type name, sizes
 * and nullability. Described select-list columns (ColumnBase and its subclasses) are BaseColumns.
 */
public interface BaseColumn
{
	/** The column's name in its table (or the expression text), e.g. ENAME. */
	public String getColumnName();

	/** The name the select list gives the column (its alias), e.g. EMPNAME. */
	public String getColumnLabel();

	/** The JDBC type (java.sql.Types). */
	public int getSqlType();

	/** The server's type name, e.g. varchar2 or number. */
	public String getSqlTypeName();

	/** Digits, or characters for text columns. */
	public int getPrecision();

	/** Digits after the decimal point. */
	public int getScale();

	/** Normal width in characters. */
	public int getDisplaySize();

	/** ResultSetMetaData.columnNoNulls (0), columnNullable (1) or columnNullableUnknown (2). */
	public int getNullable();
}
