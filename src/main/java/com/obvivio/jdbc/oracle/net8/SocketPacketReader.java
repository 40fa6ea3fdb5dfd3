/*
 * Reads framed packets from the session socket into one buffer of sdu bytes. loadPacket looks at
 * the bytes left over and decides whether the next packet is already complete in the buffer or
 * must be moved to the front and completed by fillBuffer. Either way it records packetType from
 * header offset 4 and moves past the 8-byte header. readSocketBytes reads raw bytes when neither
 * encryption nor checksums are active, and otherwise goes through readAndVerifyPacket.
 */
package com.obvivio.jdbc.oracle.net8;

import com.obvivio.oracleutil.NetException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.sql.SQLException;

public class SocketPacketReader
	extends PacketReader
{
	private static String footprint = "$Revision: #5 $";

	public SocketPacketReader(NetSession session, boolean useChunked)
	{
		this.session = session;
		try
		{
			input = session.socket.getInputStream();
		}
		catch (Exception ex)
		{
		}
		bufferSize = session.sdu;
		buffer = new byte[bufferSize];
		this.chunked = useChunked;
	}


	protected int readSocketBytes(byte [] buf,int pos, int nbytes)
		throws NetException, SQLException
	{
		int rc = 0;
		if ((session.encryptionAlgorithm == 0)
			&& (session.checksumAlgorithm == 0))
		{
			// no encryption active: read straight from the socket
			try
			{
				rc = input.read(buf, pos, nbytes);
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
				// Break-and-retry happens only when the socket timeout equals the configured
				// socketTimeout; any other timeout ends in SQLException SOCKETTIMEOUT.
				if (currentTimeout != session.options.socketTimeout)
				{
					throw new SQLException("SOCKETTIMEOUT");
				}

				// timed out at the configured read timeout: send a break and retry a few times
				int breakCounter = 5;
				// Each pass sends a break and retries the read. With the counter starting at 5,
				// the sixth pass after repeated timeouts throws NetException 1001, and so does a
				// failed sendBreak.
				while (!readOK)
				{
					doBreak = sendBreak();
					if (doBreak && (breakCounter > 0))
					{
						try
						{
							rc = input.read(buf, pos, nbytes);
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
			// A zero-byte read becomes error 7004 and end of stream (-1) becomes NetException
			// 1001.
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
			rc = super.readAndVerifyPacket(buf, pos, nbytes);
			readCount += rc;
		}
		return (rc);
	}


	/**
	 * Keeps the bytes already at the front (up to limit) and fills the rest of the buffer. Two
	 * bytes are needed to learn the length, so a single-byte result triggers one more read. It
	 * then reads until the whole packet, whose length counts from offset 0 and includes the
	 * header, is present. Example: limit 3 and length 200 keeps reading until limit is at least
	 * 200.
	 */
	private final void fillBuffer()
		throws NetException, SQLException
	{
		position = 0;
		limit += readSocketBytes( buffer, limit, bufferSize - limit);
		if(limit==1)
		{
			limit += readSocketBytes( buffer, 1, bufferSize - 1);
		}
		int packet_length = ((buffer[0] & 0xff) << 8)
			+ (buffer[1] & 0xff);
		while(limit < packet_length)
		{
			limit += readSocketBytes(buffer,limit,bufferSize-limit);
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
			limit = 0;
			fillBuffer();
		}
		else
		{
			if (avail == 1)
			{
				// A lone trailing byte is the first byte of the next length; it is moved to offset
				// 0 so fillBuffer can read the second one.
				buffer[0] = buffer[position];
				limit = 1;
				fillBuffer();
			}
			else
			{
				int packet_length = ((buffer[position] & 0xff) << 8)
					+ (buffer[position + 1] & 0xff);
				if ((packet_length + position) > limit)
				{
					// The next packet is incomplete: its partial bytes are shifted to the front,
					// and fillBuffer completes it and resets position to 0.
					System.arraycopy(buffer, position, buffer, 0, avail);
					limit = avail;
					fillBuffer();
				}
				else
				{
					// The next packet is fully buffered; remaining becomes its whole length, and
					// the header is subtracted below.
					position += remaining; // point just past current packet we've read
					remaining = packet_length; // length of the next packet
				}
			}
		}
		// position is 0 after fillBuffer or the start of the buffered next packet otherwise; the
		// type byte sits at offset 4, and the 8 header bytes are taken off both position and
		// remaining.
		packetType = buffer[position + 4];
		position += 8;
		remaining -= 8;
	}
}
