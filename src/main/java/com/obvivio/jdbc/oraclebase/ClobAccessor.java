package com.obvivio.jdbc.oraclebase;

import com.obvivio.oracleutil.LobBuffer;

import java.sql.Clob;
import java.sql.SQLException;

/**
 * Base of values held as an image in a LobBuffer (named type columns: objects, collections and
 * XMLTYPE): the buffer, whether it changed since it was read, and the Clob handed out for it.
 */
public abstract class ClobAccessor extends DataValue
{
	private static String footprint = "$Revision: #1 $";

	/** The value's bytes; null until the first value is read. */
	public LobBuffer buffer;
	/** Set when the buffer was changed after it was read. */
	public boolean dirty;
	/** The Clob made from the current value, if any; dropped when a new value is read. */
	public Clob locator;

	protected ClobAccessor(BaseConnection connection, int typeCode)
	{
		super(connection, typeCode);
	}

	@Override
	public void copyFrom(DataValue source) throws SQLException
	{
		super.copyFrom(source);
		dirty = false;
		locator = null;
	}

	/** The error for a conversion the value's type does not allow (6023). */
	protected SQLException typeError(ConversionContext ctx)
	{
		return unsupported("the requested type", ctx);
	}

	/** getRecord with the error factory of source. */
	public DataValue getRecord(int typeCode, ContextSource source) throws SQLException
	{
		return getRecord(typeCode, source.context());
	}
}
