package com.obvivio.jdbc.oraclebase;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * A number in Oracle NUMBER form.
 */
public class OracleDatum
{
	private static String footprint = "$Revision: #1 $";

	private final BigDecimal value;

	private OracleDatum(BigDecimal value)
	{
		this.value = value;
	}

	/** Parses text as a number; a NumberFormatException for text that is not one. */
	public static OracleDatum fromString(String text) throws SQLException
	{
		return new OracleDatum(new BigDecimal(text));
	}

	/** Parses text (trimmed) as a number; text that is not one fails with 6024. */
	public static OracleDatum fromString(String text, BaseConnection connection) throws SQLException
	{
		ConversionContext ctx = connection.getConversionContext();
		try
		{
			return new OracleDatum(new BigDecimal(text.trim()));
		}
		catch (NumberFormatException e)
		{
			throw ctx.createException(6024);
		}
	}

	@Override
	public String toString()
	{
		return value.toPlainString();
	}
}
