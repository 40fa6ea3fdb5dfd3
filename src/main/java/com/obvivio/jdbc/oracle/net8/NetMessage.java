package com.obvivio.jdbc.oracle.net8;

import com.obvivio.oracleutil.NetException;

import java.sql.SQLException;

/**
 * Base of every TTC message: the message-type byte that RequestHandler.sendRequest writes first,
 * the request body (write), the reply body (read) and the pass over a replayed reply (skipResults).
 * The defaults do nothing, so a message overrides only the parts it has.
 */
public abstract class NetMessage
{
	/** The TTC message type: 1 handshake, 2 data types, 3 function call, 17 piggyback, ... */
	public int messageType;

	public void write(NetDataWriter writer)
		throws NetException, SQLException
	{
	}

	public void read(PacketReader reader)
		throws NetException, SQLException
	{
	}

	public void skipResults(BufferedPacketReader reader)
		throws NetException, SQLException
	{
	}
}
