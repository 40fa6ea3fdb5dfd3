package com.obvivio.jdbc.oracle;

import com.obvivio.jdbc.oracle.net8.BufferedPacketReader;
import com.obvivio.jdbc.oracle.net8.PacketReader;
import com.obvivio.oracleutil.NetException;

import java.sql.SQLException;

/**
 * Value of a column described with length 0 (such as a selected NULL literal): every row's value
 * is read past and the value is always null.
 */
public class EmptyColumnValue extends NullAccessor
{
	private static String footprint = "$Revision: #1 $";

	public EmptyColumnValue(OracleImplConnection conn)
	{
		super(conn);
	}

	@Override
	public void readValue(PacketReader reader) throws NetException, SQLException
	{
		reader.skipLengthBytes();
		handler.execute(reader);
	}

	@Override
	public void readNext(PacketReader reader) throws NetException, SQLException
	{
		readValue(reader);
	}

	@Override
	public void skipValue(BufferedPacketReader reader) throws NetException, SQLException
	{
		reader.skipLengthBytes();
		handler.execute(reader);
	}
}
