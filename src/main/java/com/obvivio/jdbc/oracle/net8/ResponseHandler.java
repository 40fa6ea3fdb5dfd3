/*
 * Mirrors the response side of RequestHandler, but reads through a BufferedPacketReader given by
 * the caller instead of the session's socket reader; marker replies still go out through the
 * session's shared writer. readResponse, readStatus and writeHeader follow the same marker
 * exchange as RequestHandler, and processResponse recovers from HY008 the same way. readByte here
 * passes every SQLException on unchanged.
 */
package com.obvivio.jdbc.oracle.net8;

import com.obvivio.oracleutil.NetException;

import java.sql.SQLException;

/**
* Reads responses and marker packets through a buffered reader
* of its own.
*/

public class ResponseHandler
{
	private static String footprint = "$Revision: #1 $";

	protected NetSession session;

	public BufferedPacketReader reader;

	public NetDataWriter writer;

	private boolean headerSent = false;

	public boolean moreData = false;

	/**
	 * The reader is used as given, so the position the caller set up on it, for example through
	 * copyFrom or rewind, decides where reading starts.
	 */
	public ResponseHandler(NetSession session, BufferedPacketReader requestReader)
	{
		this.session = session;
		headerSent = false;
		this.reader = requestReader;
		writer = this.session.getWriter();
	}


	public void readResponse(NetDataWriter writer)
		throws SQLException
	{
		try
		{
			int status = readStatus();
			if (status == 0)
			{
				writeHeader(writer);
				while (status != 1)
				{
					// need to process the data packet by packet
					reader.fetchNext();
					status = readStatus(); //sets position
				}
			}
			else if (status == 1)
			{
				writeHeader(writer);
			}
			reader.fetchNext(); //sets position
		}
		catch (NetException ex)
		{
			throw session.errors.createException(ex);
		}
	}


	private final void writeHeader(NetDataWriter writer)
		throws NetException
	{
		writer.setPacketType(12);
		writer.writeByte((byte)0x01);
		writer.writeByte((byte)0x00);
		writer.writeByte((byte)0x02);
		writer.endPlainPacket();
	}


	private final int readStatus()
		throws NetException, SQLException
	{
		byte status = reader.readByte();
		reader.readByte();
		if (status == 1)
		{
			// status 1 stands only when the following byte is 2
			if (reader.readByte() == 2)
			{
				status = 1;
			}
			else
			{
				status = 0;
			}
		}
		return status;
	}

	public int readByte()
		throws SQLException
	{
		try
		{
			return reader.readByte();
		}
		catch (NetException ex)
		{
			throw session.errors.createException(ex);
		}
		catch (SQLException e)
		{
			// Unlike RequestHandler.readByte, there is no HY008 recovery here.
			throw e;
		}
	}

	public void processResponse(NetMessage message)
		throws SQLException
	{
		try
		{
			message.read(reader);
		}
		catch(NetException ex2)
		{
			throw session.errors.createException(ex2);
		}
		catch(SQLException e)
		{
			if(e.getSQLState().equalsIgnoreCase("HY008"))
			{
				readResponse(writer);
				try
				{
					reader.readByte();
					reader.readByte();
				}
				catch (NetException ex)
				{
					throw session.errors.createException(ex);
				}
			}
			else
			{
				throw e;
			}
		}
		return;
	}
}
