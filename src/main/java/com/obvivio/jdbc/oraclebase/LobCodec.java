package com.obvivio.jdbc.oraclebase;

import com.obvivio.oracleutil.CharacterConverter;
import com.obvivio.oracleutil.NetException;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

/**
 * Encodes the text that goes into a binary LOB.
 */
public final class LobCodec
{
	private static String footprint = "$Revision: #1 $";

	private LobCodec()
	{
	}

	/**
	 * The bytes of text in the character set of converter (UTF-8 when converter is null); an
	 * encoding failure becomes an SQLException of errors.
	 */
	public static byte[] encode(String text, CharacterConverter converter, ConversionContext errors)
		throws SQLException
	{
		if (text == null)
			return new byte[0];
		if (converter == null)
			return text.getBytes(StandardCharsets.UTF_8);
		try
		{
			return converter.encode(text);
		}
		catch (NetException e)
		{
			throw errors.createException(e);
		}
	}
}
