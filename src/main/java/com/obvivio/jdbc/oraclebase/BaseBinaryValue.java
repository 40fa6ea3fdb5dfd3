package com.obvivio.jdbc.oraclebase;

import com.obvivio.oracleutil.CharacterConverter;
import com.obvivio.oracleutil.LobBuffer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * Base of binary values held whole in memory (LONG RAW): the bytes in a LobBuffer and the getters
 * over them (bytes, binary stream, hex text).
 */
public abstract class BaseBinaryValue extends DataValue
{
	private static String footprint = "$Revision: #1 $";

	/** The value's bytes; null until the subclass allocates it. */
	protected LobBuffer bytes;
	/** Whether convertedValue holds the value's text (hex digits). */
	protected boolean converted;
	protected Object convertedValue;

	protected BaseBinaryValue(BaseConnection connection, int typeCode)
	{
		super(connection, typeCode);
	}

	/** The first maxLength bytes (all when maxLength is negative) of the value. */
	protected byte[] readBytes(int maxLength, ConversionContext ctx) throws SQLException
	{
		if (bytes == null)
			return new byte[0];
		long length = bytes.length();
		if (maxLength >= 0 && maxLength < length)
			length = maxLength;
		if (length > Integer.MAX_VALUE - 8)
			throw ctx.createException(6024);
		byte[] result = new byte[(int) length];
		InputStream in = bytes.toStream();
		try
		{
			int done = 0;
			while (done < result.length)
			{
				int n = in.read(result, done, result.length - done);
				if (n < 0)
					break;
				done += n;
			}
		}
		catch (IOException e)
		{
			throw ctx.createException(e);
		}
		return result;
	}

	@Override
	public void copyFrom(DataValue source) throws SQLException
	{
		super.copyFrom(source);
		converted = false;
		convertedValue = null;
	}

	@Override
	public byte[] getBytes(int maxLength, CharacterConverter conv, ConversionContext ctx)
		throws SQLException
	{
		if (isNull)
			return null;
		return readBytes(maxLength, ctx);
	}

	@Override
	public InputStream getBinaryStream(int maxLength, BaseConnection conn, ConversionContext ctx,
		boolean flag) throws SQLException
	{
		if (isNull)
			return null;
		if (maxLength < 0 && bytes != null)
			return bytes.toStream();
		return new ByteArrayInputStream(readBytes(maxLength, ctx));
	}

	/** The value as hex digits, two per byte, cut to maxLength characters (negative = all). */
	@Override
	public String getString(int maxLength, ConversionContext ctx) throws SQLException
	{
		if (isNull)
			return null;
		String text;
		if (converted)
			text = (String) convertedValue;
		else
		{
			byte[] b = readBytes(-1, ctx);
			text = CharacterConverter.bytesToString(b, 0, b.length);
			convertedValue = text;
			converted = true;
		}
		int limit = maxLength & Integer.MAX_VALUE;
		return limit < text.length() ? text.substring(0, limit) : text;
	}
}
