/*
 * Shared, stateless operations that each consume a fixed piece of a reply from a PacketReader:
 * none reads nothing, flush skips what skipLenShort skips, and flushAndClose does that and then
 * skipB4. Callers pick one of the static instances and call execute with the reader placed at that
 * piece.
 */
package com.obvivio.jdbc.oracle;

import com.obvivio.jdbc.oracle.net8.PacketReader;
import com.obvivio.oracleutil.NetException;

import java.sql.SQLException;

public abstract class NetOperation
{
	private static String footprint =
	    "$Revision: #1 $";
	
	abstract void execute(PacketReader reader)
	throws NetException, SQLException;

	static NetOperation none = new NoneOperation();
	static NetOperation flushAndClose = new FlushAndCloseOperation();
	static NetOperation flush = new FlushOperation();
	
	private static class FlushOperation extends NetOperation
	{
		@Override
		final void execute(PacketReader reader)
		throws NetException, SQLException
		{
			reader.skipLenShort();
		}
	}

	private static class FlushAndCloseOperation extends NetOperation
	{
		@Override
		final void execute(PacketReader reader)
		throws NetException, SQLException
		{
			reader.skipLenShort();
			reader.skipB4();
		}
	}

	private static class NoneOperation extends NetOperation
	{
		@Override
		final void execute(PacketReader reader)
		throws NetException, SQLException
		{
		}
	}	
}
