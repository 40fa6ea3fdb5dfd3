package com.obvivio.jdbc.oraclebase;

import com.obvivio.oracleutil.CharacterConverter;

import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;

/**
 * The value a new temporary LOB is filled from: a bound value with its Java kind (DataValue
 * TYPE_STRING, TYPE_CHARACTER_STREAM, ...) and the converter its text is encoded with.
 */
public class LobSource
{
	private static String footprint = "$Revision: #1 $";

	/** Java kind of the value (DataValue.TYPE_*). */
	public int type;
	/** The value itself. */
	public DataValue value;
	/** Converter for the value's text when it is written as bytes; null = the connection's. */
	public CharacterConverter charsetInfo;

	public LobSource(int type, DataValue value, CharacterConverter charsetInfo)
	{
		this.type = type;
		this.value = value;
		this.charsetInfo = charsetInfo;
	}

	/** The Java kind of the value (DataValue.TYPE_*). */
	public int getType()
	{
		return type;
	}

	/** The connection the value belongs to. */
	public BaseConnection getConnection()
	{
		return value.connection;
	}

	/** The value as text, at most maxLength characters (-1 = all). */
	public String getString(int maxLength, ConversionContext errors) throws SQLException
	{
		return value.getString(maxLength, errors);
	}

	/** The value's characters as a Reader, at most maxLength of them (-1 = all). */
	public Reader getReader(int maxLength, BaseConnection connection, ConversionContext errors)
		throws SQLException
	{
		return value.getCharacterStream(maxLength, connection, errors, false);
	}

	/** The value's bytes as a stream, at most maxLength of them (-1 = all). */
	public InputStream openStream(int maxLength, BaseConnection connection, ConversionContext errors)
		throws SQLException
	{
		return value.getBinaryStream(maxLength, connection, errors, false);
	}
}
