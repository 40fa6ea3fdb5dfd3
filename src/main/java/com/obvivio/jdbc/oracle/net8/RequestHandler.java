/*
 * Drives the request and response exchange over the session's shared reader and writer.
 * sendRequest appends messages to one outgoing packet of type 6 and writes the two leading zero
 * bytes only once; flushAndReset or flushIfPending then ends the packet and clears headerSent, so
 * several messages can share a packet. readResponseHeader resets the reader and handles a marker
 * packet (type 12) by initializing the ciphers and answering it through readResponse; it then
 * reads the call status and flags. readByte and processResponse recover from an SQLException with
 * state HY008 by running the same marker exchange and skipping two bytes.
 */
package com.obvivio.jdbc.oracle.net8;

import com.obvivio.jdbc.oracle.OracleImplConnection;
import com.obvivio.oracleutil.NetException;

import java.sql.SQLException;

/**
* Sends request messages over a session and reads response
* headers and marker packets.
*/

public class RequestHandler
{
	private static String footprint = "$Revision: #8 $";

	protected NetSession session;

	public PacketReader reader;

	public NetDataWriter writer;

	/**
	 * True from the first sendRequest after a flush until the next flush; it keeps the two leading
	 * zero bytes from being written twice into one packet.
	 */
	private boolean headerSent = false;

	protected int callStatus;

	protected int callFlags;

	public boolean flagged = false;

	public RequestHandler(NetSession session)
	{
		this.session = session;
		headerSent = false;
		reader = this.session.getReader();
		writer = this.session.getWriter();
	}


	public void sendRequest(NetMessage tti)
		throws SQLException
	{
		try
		{
			if (!headerSent)
			{
				session.setWriterPacketType(6);
				writer.writeZeros(2);
				headerSent = true;
			}
			// Message types 3 and 17 are cast to CommandRequest, so any message with those types
			// must be one; their function code and a zero byte follow the type byte.
			writer.writeByte((byte)tti.messageType);
			if((tti.messageType == 3)||
				(tti.messageType==17))
			{
				writer.writeByte((byte)((CommandRequest)tti).functionCode);
				writer.writeZeroByte();
			}
			tti.write(writer);
		}
		catch (NetException ex)
		{
			throw session.errors.createException(ex);
		}
	}


	/**
	 * When breaks are enabled, a break marker is sent before the buffered request packet is ended.
	 */
	public void flushAndReset()
		throws SQLException
	{
		try
		{
			if (session.connection.breakEnabled)
			{
				session.connection.sendBreakMarker();
			}
			writer.endPacket();
			headerSent = false;
		}
		catch (NetException ex)
		{
			throw session.errors.createException(ex);
		}
	}


	/**
	 * Differs from flushAndReset in one case: with breaks disabled and pendingReset set,
	 * flushPending runs first and the flag is cleared, so it happens once.
	 */
	public void flushIfPending()
		throws SQLException
	{
		try
		{
			if (session.connection.breakEnabled)
			{
				session.connection.sendBreakMarker();
			}
			else if (session.connection.pendingReset)
			{
				session.connection.flushPending();
				session.connection.pendingReset = false;
			}
			writer.endPacket();
			headerSent = false;
		}
		catch (NetException ex)
		{
			throw session.errors.createException(ex);
		}
	}


	public void readResponseHeader()
		throws SQLException
	{
		try
		{
			reader.resetBuffer();
			if (reader.getPacketType() == 12)
			{
				// marker packet: set up the ciphers and answer it
				session.initCiphers();
				readResponse(writer);
			}
			callStatus = reader.readByte();
			callFlags = reader.readByte();
			// Exact comparison: a flags byte of 64 sets flagged, while 65 (64 plus another bit)
			// leaves it false.
			flagged = (callFlags == 64);
		}
		catch (NetException ex)
		{
			throw session.errors.createException(ex);
		}
	}


	/**
	 * Status 1 gets one reply packet. Status 0 gets a reply, then packets are fetched and re-read
	 * until a status-1 marker arrives. Any other status sends nothing. The closing fetchNext moves
	 * reading on to the packet after the marker.
	 */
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


	/**
	 * Builds a three-byte type-12 packet ending in 2 and sends it through endPlainPacket.
	 */
	private final void writeHeader(NetDataWriter writer)
		throws NetException
	{
		writer.setPacketType(12);
		writer.writeByte((byte)0x01);
		writer.writeByte((byte)0x00);
		writer.writeByte((byte)0x02);
		writer.endPlainPacket();
	}


	/**
	 * Flag 0x400 selects urgent-data mode: one urgent byte (33) is sent, followed by the marker
	 * packet unless 0x800 is also set. Without 0x400, only the marker packet is sent; its last
	 * byte is 1, where writeHeader uses 2.
	 */
	public void sendOobMarker(OracleImplConnection connection) throws NetException {
		if ((connection.flags & 0x400) == 1024) {
			// send one byte of urgent data on the socket
			try {
				session.socket.sendUrgentData(33);
			} catch (Exception e) {
				throw new NetException(1018, e.getMessage());
			}

			// with flag 0x800 set, only the urgent data is sent
			if ((connection.flags & 0x800) != 2048) {
				writer.setPacketType(12);
				writer.writeByte((byte) 0x01);
				writer.writeByte((byte) 0x00);
				writer.writeByte((byte) 0x01);
				writer.endPlainPacket();
			}
		} else {
			writer.setPacketType(12);
			writer.writeByte((byte) 0x01);
			writer.writeByte((byte) 0x00);
			writer.writeByte((byte) 0x01);
			writer.endPlainPacket();
		}
	}

	/**
	 * Writes three bytes into a type-6 packet but does not end it, so they go out with the next
	 * endPacket.
	 */
	public void sendCancel()
		throws SQLException
	{
		try
		{
			writer.setPacketType(6);
			writer.writeByte((byte)0x00);
			writer.writeByte((byte)0x00);
			writer.writeByte((byte)0x13);
		}
		catch (NetException ex)
		{
			throw session.errors.createException(ex);
		}
	}


	/**
	 * Reads a status byte and skips the next one. A status of 1 consumes a third byte and is kept
	 * only if that byte is 2, otherwise it becomes 0; any other status returns after two bytes.
	 */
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
			if(e.getSQLState().equalsIgnoreCase("HY008"))
			{
				readResponse(writer);
				try
				{
					reader.readByte();
					reader.readByte();
					// Recurses after recovery, so another HY008 repeats the same drain-and-skip.
					return readByte();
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
			// After recovery the method returns normally; the interrupted message is not read
			// again.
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
