package com.obvivio.jdbc.oracle.net8;

/**
 * A function call: message type 3 (or 17 when piggybacked) followed by the function code, which
 * RequestHandler.sendRequest writes after the type byte, and a zero byte.
 */
public abstract class CommandRequest extends NetMessage
{
	/** The TTC function code, e.g. 0x5E execute, 0x76/0x73 logon, 9 logoff. */
	public int functionCode;

	public CommandRequest()
	{
		messageType = 3;
	}
}
