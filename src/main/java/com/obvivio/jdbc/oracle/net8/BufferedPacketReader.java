package com.obvivio.jdbc.oracle.net8;

import com.obvivio.oracleutil.NetException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.sql.SQLException;

public class BufferedPacketReader
	extends PacketReader
{
	private static String footprint = "$Revision: #12 $";

	protected int savedPosition;


	public BufferedPacketReader(NetSession session, boolean useChunked)
		throws NetException
	{
		this.session = session;
		try
		{
			input = session.socket.getInputStream();
		}
		catch (Exception ex)
		{
			throw new NetException(1001);
		}
		bufferSize = session.sdu;
		this.chunked = useChunked;
	}


	public void copyFrom(PacketReader packet, int extraSpace)
		throws NetException, SQLException
	{
		PacketReader source = (SocketPacketReader)packet;
		if (buffer == null)
		{
			buffer = new byte[bufferSize + extraSpace];
		}
		int avail = source.limit - source.position;
		System.arraycopy(source.buffer, source.position, buffer, 0, avail);
		limit = avail;
		remaining = source.remaining;
		if (source.remaining + source.position + 1 < source.limit)
		{
			int packet_length = ((buffer[remaining] & 0xff) << 8)
				+ (buffer[remaining + 1] & 0xff);
			int endPos = remaining + packet_length;
			while (limit < endPos)
			{
				int bytesRead = readBytes(limit, endPos - limit);
				limit += bytesRead;
			}
		}
		position = 0;
		savedPosition = remaining;
		readCount = source.readCount;
		source.position = source.limit = source.remaining = 0;
	}


	public void rewind()
	{
		position= 0;
		remaining = savedPosition;
	}


	protected int readBytes(int pos, int nbytes)
		throws NetException, SQLException
	{
		int rc = 0;
		if(buffer.length< pos+nbytes)
		{
			byte[] newBuf = new byte[pos+nbytes+bufferSize];
			System.arraycopy(buffer,0,newBuf,0,limit);
			buffer = newBuf;
		}
		if ((session.encryptionAlgorithm == 0)
			&& (session.checksumAlgorithm == 0))
		{
			// no encryption active: read straight from the socket
			try
			{
				rc = input.read(buffer,pos,nbytes);
			}
			catch (InterruptedIOException ex)
			{
				int currentTimeout = -1;
				try
				{
					currentTimeout = session.socket.getSoTimeout();
				}
				catch (Exception ex1)
				{
				}
				boolean doBreak = true;
				boolean readOK = false;
				if (currentTimeout != session.options.socketTimeout)
				{
					throw new SQLException("SOCKETTIMEOUT");
				}

				// timed out at the configured read timeout: send a break and retry a few times
				int breakCounter = 5;
				while (!readOK)
				{
					doBreak = sendBreak();
					if (doBreak && (breakCounter > 0))
					{
						try
						{
							rc = input.read(buffer, pos, nbytes);
							readOK = true;
						}
						catch (InterruptedIOException ex2)
						{
						}
						catch (IOException ex2)
						{
							throw new NetException(1001);
						}
					}
					else
					{
						throw new NetException(1001);
					}
					breakCounter--;
				}
			}
			catch (IOException ex)
			{
				throw new NetException(1001);
			}
			if (rc == 0)
			{
				throw session.errors.createException(7004);
			}
			else if (rc == -1)
			{
				throw new NetException(1001);
			}
			readCount += rc;
		}
		else
		{
			rc = super.readAndVerifyPacket(buffer, pos, nbytes);
			readCount += rc;
		}
		return (rc);
	}


	private final void readPacketHeader()
		throws NetException, SQLException
	{
		int startPos = limit;
		int bytesRead = readBytes(limit, bufferSize);
		limit += bytesRead;
		if (bytesRead == 1)
		{
			limit += readBytes(limit, (bufferSize - 1));
		}
		int packet_length = ((buffer[startPos] & 0xff) << 8) + (buffer[startPos + 1] & 0xff);
		int endPos = startPos + packet_length;
		if (limit != endPos)
		{
			if (limit > endPos + 1)
			{
				// next packet's length exists
				// get the length of the next packet it tells us how much to read now.
				endPos += ((buffer[endPos] & 0xff) << 8) + (buffer[endPos + 1] & 0xff);
				while (limit < endPos)
				{
					bytesRead = readBytes(limit, (endPos - limit));
					limit += bytesRead;
				}
			}
			else
			{
				// packet is fragmented and next packet start doesn't exist yet
				// get the rest of this fragmented packet
				while (limit < endPos)
				{
					bytesRead = readBytes(limit, (endPos - limit));
					limit += bytesRead;
				}
			}
		}
		remaining = packet_length;
	}


	@Override
	protected void loadPacket()
		throws NetException, SQLException
	{
		int avail = limit - position;
		if (avail == 0)
		{
			// no data remaining
			readPacketHeader();
		}
		else
		{
			// data remaining that could be a packet header or maybe
			// more packet data
			int endPos = 0;
			if (avail == 1)
			{
				// have one byte left - can't even determine size of packet yet
				int bytesRead = readBytes(limit, 1);
				limit += bytesRead;
			}
			// determine size of packet.
			int packet_length = ((buffer[position] & 0xff) << 8) +
				(buffer[position + 1] & 0xff);
			if ((packet_length + position) > limit)
			{
				// packet is fragmented
				// get next part.
				endPos = position + packet_length;
				while (limit < endPos)
				{
					int bytesRead = readBytes(limit, (endPos - limit));
					limit += bytesRead;
				}
			}
			position += remaining; // point just past current packet we've read
			remaining = packet_length; // length of the next packet
		}
		// packet type sits at offset 4 of the 8-byte header
		packetType = buffer[position + 4];
		position += 8;
		remaining -= 8;
	}
}
