/*
 * Parses a fixed server header from the session reader: seven big-endian shorts and then two
 * single bytes, read in that order into public fields. It then skips extraLength trailing bytes so
 * the reader sits just past the block. The reader must already be positioned at the start of this
 * header.
 */
package com.obvivio.jdbc.oracle.net8;

import com.obvivio.oracleutil.NetException;

import java.sql.SQLException;

public class ServerInfoReader
{
	private static String footprint = "$Revision: #1 $";

	private NetSession session;
	private PacketReader reader;

	public short version;
	public short options;
	public int sdu;
	public int tdu;
	public int protocolFlags;
	public int extraLength;
	public int flags2;
	public byte flagA;
	public byte flagB;

	public ServerInfoReader (NetSession session)
	{
		this.session = session;
		reader = session.getReader();
	}


	public void readHeader()
		throws SQLException
	{
		try
		{
			version = reader.readBigEndianShort();
			options = reader.readBigEndianShort();
			// sdu and tdu come back as shorts widened to int, so a wire value above 32767 is
			// stored as a negative number.
			sdu = reader.readBigEndianShort();
			tdu = reader.readBigEndianShort();
			protocolFlags = reader.readBigEndianShort();
			extraLength = reader.readBigEndianShort();
			flags2 = reader.readBigEndianShort();
			flagA = reader.readByte();
			flagB = reader.readByte();
			if (extraLength>0)
			{
				reader.skipBytes(extraLength);
			}
		}
		catch (NetException ex)
		{
			throw session.errors.createException(ex);
		}
	}
}
