package com.obvivio.jdbc.oracle.net8;

import com.obvivio.oracleutil.NetException;

import java.sql.SQLException;

/**
* Builds and sends the connect packet of a session.
**/
public class ConnectPacket
{
	private static String footprint = "$Revision: #8 $";

	NetSession session;

	String connectData;

	PacketReader reader;
	NetDataWriter writer;

	int sdu;
	int tdu;
	int protocolVersion;

	public boolean alternateFormat = false;

	static final byte[] CONNECT_PREFIX_A =
		{
			0x01,0x39,
			0x01,0x2C,
			0x00,0x00
		};

	static final byte[] CONNECT_PREFIX_B =
		{
			0x01,0x36,
			0x01,0x2C,
			0x0C,0x41
		};

	static final byte[] CONNECT_PREFIX_C =
		{
			0x01,0x34,
			0x01,0x2C,
			0x00,0x00
		};

	static final byte[] CONNECT_MARKER =
		{
			(byte)0x7F,(byte)0xFF,
			(byte)0x47,(byte)0x98
		};

	static final byte[] CONNECT_TEMPLATE_A =
		{
			0x3A,0x00,
			0x00,0x02,
			0x00,0x61,
			0x61,0x00,
			0x00,0x00,
			0x00,0x00,
			0x00,0x00,
			0x00,0x00,
			0x00,0x00,
			0x00,0x00,
			0x00,0x00,
			0x00,0x00,
			0x00,0x00,
			0x00,0x00,
			0x00,0x00,
			0x00
		};
	static final byte[] CONNECT_TEMPLATE_B =
		{
			0x3A,0x00,
			0x00,0x00,
			0x00,0x01,
			0x01,0x00,
			0x00,0x00,
			0x00,0x00,
			0x00,0x00,
			0x00,0x00,
			0x00,0x00,
			0x00,0x00,
			0x00,0x00,
			0x00,0x00,
			0x00,0x00,
			0x00,0x00,
			0x00,0x00,
			0x00
		};
	static final byte[] CONNECT_TEMPLATE_C =
		{
			0x22,0x00,
			0x00,0x00,
			0x00,0x04,
			0x04
		};
	static final byte[] CONNECT_TEMPLATE_D =
		{
			0x3A,0x00,
			0x00,0x00,
			0x00,(byte)0x81,
			(byte)0x81,0x00,
			0x00,0x00,
			0x00,0x00,
			0x00,0x00,
			0x00,0x00,
			0x00,0x00,
			0x00,0x00,
			0x00,0x00,
			0x00,0x00,
			0x00,0x00,
			0x00,0x00,
			0x00,0x00,
			0x00
		};

	int clientCount;
	int serverCount;

	public boolean secureMode=false;
	public boolean secondary=false;

	public ConnectPacket(NetSession session,int clientCount,int serverCount
		,String connectData)
	{
		this.session = session;
		this.connectData = connectData;

		sdu = session.sdu;
		tdu = 32767;
		protocolVersion = 4;

		reader= session.getReader();
		writer = session.getWriter();

		this.clientCount = clientCount;
		this.serverCount = serverCount;
	}


	public void setProtocolVersion(int version)
	{
		protocolVersion = version;
	}

	/**
	* Send the connect packet and reset the reader.
	**/
	public void sendConnect()
		throws SQLException
	{
		try
		{
			session.setWriterPacketType(1);

			// the prefix depends on the format, the counts and the secondary flag
			if(alternateFormat)
			{
				writer.writeRaw(CONNECT_PREFIX_A, 0, CONNECT_PREFIX_A.length);
			}
			else if((clientCount<=0)&&(serverCount<=0)||secondary)
			{
				writer.writeRaw(CONNECT_PREFIX_C
					, 0, CONNECT_PREFIX_C.length);
			}
			else
			{
    		writer.writeRaw(CONNECT_PREFIX_B, 0, CONNECT_PREFIX_B.length);
			}
			writer.writeBigEndianShort(sdu);
			writer.writeBigEndianShort(tdu);

			if (alternateFormat)
			{
				writer.writeByte((byte)0xC6);
				writer.writeByte((byte)0x0E);
				writer.writeBigEndianShort(0);
				writer.writeByte((byte)1);
				writer.writeByte((byte)0);
			}
			else
			{
				writer.writeByte((byte)0x4F);
				writer.writeByte((byte)0x98);
				writer.writeBigEndianShort(0);
				writer.writeByte((byte)0);
				writer.writeByte((byte)1);
			}
			writer.writeBigEndianShort(connectData.length());

			writer.writeByte((byte)0); //connect data offset

			if (alternateFormat)
			{
				writer.writeRaw(CONNECT_TEMPLATE_A
					,0
					,CONNECT_TEMPLATE_A.length);
			}
			else if(secondary&&!secureMode)
			{
				writer.writeRaw(CONNECT_TEMPLATE_D
					,0
					,CONNECT_TEMPLATE_D.length);
			}
			else if((clientCount<=0)&&(serverCount<=0))
			{
				writer.writeRaw(CONNECT_TEMPLATE_C
					,0
					,CONNECT_TEMPLATE_C.length);
			}
			else
			{
				writer.writeRaw(CONNECT_TEMPLATE_B
					,0
					,CONNECT_TEMPLATE_B.length);
			}

			// Now write the connect string data; long data goes in a separate packet
			if (connectData.length()<=229)
			{
				writer.writeString(connectData);
			}
			else
			{
				writer.endPacket();
				writer.setPacketType(6);
				writer.writeHeader(false);
				writer.writeString(connectData);
			}

			// send the packet
			writer.endPacket();

			// Reset the buffer after processing connect.
			reader.resetBuffer();
		}
		catch (NetException ex)
		{
			throw session.errors.createException(ex);
		}
	}


	/**
	 * The type of the last packet we've seen
	 *
	 * @return    Current packet type
	 */
	public int getPacketType()
		throws SQLException
	{
		return reader.getPacketType();
	}

	/**
	 * Get a byte at a given index from the buffer
	 *
	 * @param idx Index to get the byte from
	 * @return Byte at idx
	 */
	public byte byteAt(int idx)
		throws SQLException
	{
		return reader.buffer[idx];
	}
}
