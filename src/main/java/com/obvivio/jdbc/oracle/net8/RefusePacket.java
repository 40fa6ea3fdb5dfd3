package com.obvivio.jdbc.oracle.net8;

import com.obvivio.oracleutil.NetException;

import java.sql.SQLException;

/**
 * Reads a TNS REFUSE packet (type 4), already loaded by the reader: after the 8-byte header, u8
 * user reason, u8 system reason, u16 big-endian text length, then that many Cp1252 bytes. The text
 * is normally a descriptor such as "(DESCRIPTION=(ERR=12505)...)"; the caller takes the code from
 * "ERR=nnnnn)" when present, else errorCode (the system reason, or the user reason when that is 0).
 */
public class RefusePacket
{
	private NetSession session;
	private PacketReader reader;

	public int errorCode;
	public String message = "";

	public RefusePacket(NetSession session)
	{
		this.session = session;
		reader = session.getReader();
	}

	public void read()
		throws SQLException
	{
		try
		{
			int userReason = reader.readByte() & 0xFF;
			int systemReason = reader.readByte() & 0xFF;
			errorCode = (systemReason != 0) ? systemReason : userReason;
			int length = reader.readBigEndianShort() & 0xFFFF;
			message = (length > 0) ? reader.readString(length) : "";
		}
		catch (NetException ex)
		{
			throw session.errors.createException(ex);
		}
	}
}
