package com.obvivio.jdbc.oraclebase;

import com.obvivio.jdbc.oracle.NumberEncoder;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * A number in Oracle NUMBER form: its value and its NUMBER bytes (as sent to the server).
 */
public class OracleDatum
{
	private static String footprint = "$Revision: #1 $";

	private final BigDecimal value;
	private final byte[] bytes;

	public OracleDatum(BigDecimal value, ConversionContext ctx) throws SQLException
	{
		this.value = value;
		byte[] buf = new byte[22];
		int n = NumberEncoder.encode(buf, 0, value, ctx == null ? new ConversionContext() : ctx);
		bytes = new byte[n];
		System.arraycopy(buf, 0, bytes, 0, n);
	}

	/** Parses text as a number; a NumberFormatException for text that is not one. */
	public static OracleDatum fromString(String text) throws SQLException
	{
		return new OracleDatum(new BigDecimal(text), null);
	}

	/** Parses text (trimmed) as a number; text that is not one fails with 6024. */
	public static OracleDatum fromString(String text, BaseConnection connection) throws SQLException
	{
		ConversionContext ctx = connection.getConversionContext();
		try
		{
			return new OracleDatum(new BigDecimal(text.trim()), ctx);
		}
		catch (NumberFormatException e)
		{
			throw ctx.createException(6024);
		}
	}

	public BigDecimal bigDecimalValue()
	{
		return value;
	}

	/** A copy of the NUMBER bytes. */
	public byte[] getBytes()
	{
		return bytes.clone();
	}

	@Override
	public String toString()
	{
		return value.toPlainString();
	}
}
