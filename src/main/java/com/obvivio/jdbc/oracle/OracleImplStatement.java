package com.obvivio.jdbc.oracle;

import com.obvivio.jdbc.oracle.net8.ExecuteMessage;
import com.obvivio.jdbc.oracle.net8.NetSession;
import com.obvivio.jdbc.oracle.net8.RequestHandler;
import com.obvivio.jdbc.oracle.net8.StatusMessage;
import com.obvivio.jdbc.oraclebase.BaseImplStatement;

import java.sql.SQLException;

/**
 * Runs one SQL text on the Oracle connection through an execute call (function 0x5E: parse and
 * execute) on a server cursor that it keeps until close. Used for the connection's own session
 * statements (ALTER SESSION, PL/SQL calls), which return no rows.
 */
public class OracleImplStatement extends BaseImplStatement
{
	private static String footprint = "$Revision: #1 $";

	private final NetSession session;

	private final OracleImplConnection oracleConnection;

	/** The server cursor of this statement; 0 until the first execute opens one. */
	private short cursorId;

	public OracleImplStatement(NetSession session, OracleImplConnection connection)
	{
		this.session = session;
		this.oracleConnection = connection;
	}

	/**
	 * Sends the statement text with the default execute options (parse and execute), reads the
	 * reply until the end of the call and keeps the server cursor for the next execute. A server
	 * error becomes message 6001 with the server's text, SQLState and code. A reply that carries
	 * rows or a describe is not expected from these statements and fails with 7002.
	 */
	@Override
	public void execute() throws SQLException
	{
		if (closed)
			throw session.errors.createException(6030, "HY010");
		String sql = statement.getServerSql();

		ExecuteMessage message = new ExecuteMessage(oracleConnection);
		message.setCallCode(cursorId);
		message.setFlags(0x8021);
		message.setText(sql);
		message.setColumns(null);

		RequestHandler transport = oracleConnection.transport;
		transport.sendRequest(message);
		oracleConnection.currentStatement = message;
		transport.flushIfPending();
		transport.readResponseHeader();

		StatusMessage status = oracleConnection.errorResponse;
		int messageId = oracleConnection.processResponse(message);
		if (messageId != 0)
			throw session.errors.createException(7002, "08001");

		// The server names the cursor it opened (or reused) in its reply.
		cursorId = message.getCallCode();

		if (status.errorCode != 0)
		{
			String[] args = { status.errorMessage };
			throw session.errors.createException(6001, args, status.getSqlState(), status.errorCode);
		}
		updateCount = status.rowsAffected;
	}

	/**
	 * Closes the server cursor, if one was opened; the statement can not run again until init.
	 */
	@Override
	public void close() throws SQLException
	{
		if (closed)
			return;
		closed = true;
		short id = cursorId;
		cursorId = 0;
		oracleConnection.closeCursor(id);
	}

	/** The server cursor of this statement, 0 when none is open. */
	public short getCursorId()
	{
		return cursorId;
	}
}
