/*
 * Reads one big-endian short length and passes it to readString, storing the result in text for
 * the caller to read after readText returns.
 */
package com.obvivio.jdbc.oracle.net8;

import com.obvivio.oracleutil.NetException;

import java.sql.SQLException;

public class ServerStringReader
{
	private static String footprint = "$Revision: #1 $";

	private NetSession session;
	private PacketReader reader;
	private NetDataWriter writer;

	public String text;

	public ServerStringReader (NetSession session)
	{
		this.session = session;
		reader = session.getReader();
		writer = session.getWriter();
	}


	public void readText()
		throws SQLException
	{
		try
		{
			short textLength = reader.readBigEndianShort();
			text= reader.readString(textLength);
		}
		catch (NetException ex)
		{
			throw session.errors.createException(ex);
		}
	}
}
