package com.obvivio.jdbc.oracle;

/**
 * A scalar type of the connection itself rather than of a described column: the internal type
 * code in oracleTypeCode and the character set in characterSet, used to read values whose type
 * the protocol gives (e.g. the text, LONG and LOB parts of object values).
 */
public class DataTypeInfo extends ColumnSpec
{
}
