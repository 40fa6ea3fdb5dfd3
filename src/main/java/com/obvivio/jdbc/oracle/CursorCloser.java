package com.obvivio.jdbc.oracle;

import java.sql.SQLException;

/**
 * Gives up a server cursor that is no longer referenced: the cursor id goes back to the
 * connection's cursor cache for reuse, or is closed on the server when the cache is full.
 */
public final class CursorCloser
{
	private CursorCloser()
	{
	}

	public static void close(int id, OracleImplConnection connection) throws SQLException
	{
		if (id == 0)
			return;
		synchronized (connection)
		{
			if (connection.cursorIds == null)
				connection.closeCursor((short) id);
			else
				connection.cacheCursor(new StatementHandle(connection), (short) id);
		}
	}
}
