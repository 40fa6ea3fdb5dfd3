package com.obvivio.jdbc.oraclebase;

import java.io.Reader;
import java.sql.SQLException;

/**
 * Base of character values held whole in memory (LONG): the characters in a CharStorage and the
 * character stream over them.
 */
public abstract class BaseCharValue extends DataValue
{
	private static String footprint = "$Revision: #1 $";

	/** The value's characters; null until the subclass allocates it. */
	protected CharStorage chars;
	/** Whether convertedValue holds a conversion of the current value. */
	protected boolean converted;
	protected Object convertedValue;

	protected BaseCharValue(BaseConnection connection, int typeCode)
	{
		super(connection, typeCode);
	}

	/** Takes over the null flag and the characters of another character value. */
	@Override
	public void copyFrom(DataValue source) throws SQLException
	{
		super.copyFrom(source);
		converted = false;
		convertedValue = null;
		if (source instanceof BaseCharValue)
		{
			CharStorage from = ((BaseCharValue) source).chars;
			if (from == null)
				return;
			if (chars == null)
				chars = new CharStorage(Integer.MAX_VALUE, getConversionContext());
			else
				chars.truncate(0L);
			chars.load(from.openReader());
		}
	}

	@Override
	public Reader getCharacterStream(int maxLength, BaseConnection conn, ConversionContext ctx,
		boolean crlfConversion) throws SQLException
	{
		if (isNull)
			return null;
		if (maxLength < 0 && chars != null && !crlfConversion)
			return chars.openReader();
		return super.getCharacterStream(maxLength, conn, ctx, crlfConversion);
	}
}
