package com.obvivio.jdbc.oracle;

/**
 * Ties a statement to the session generation it was created in, so that its server cursor is
 * returned to the connection's cursor cache only while that session is still the current one.
 */
public class StatementHandle
{
	/** The connection's session generation (cursorIndex) when the handle was made. */
	public final int ordinal;

	public StatementHandle(OracleImplConnection connection)
	{
		this.ordinal = connection.cursorIndex;
	}
}
