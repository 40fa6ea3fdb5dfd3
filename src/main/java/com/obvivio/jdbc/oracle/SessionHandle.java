package com.obvivio.jdbc.oracle;

import java.sql.SQLException;

/**
 * Called back by a network session when it is closed (NetSession.closeSession), so the owner can
 * open what the next session needs.
 */
public interface SessionHandle
{
	void openCursor() throws SQLException;
}
