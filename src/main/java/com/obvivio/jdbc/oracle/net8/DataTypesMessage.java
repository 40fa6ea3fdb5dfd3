package com.obvivio.jdbc.oracle.net8;

import com.obvivio.oracleutil.NetException;

import java.sql.SQLException;

/**
 * The data-types message (TTC message type 2), sent once after the handshake (type 1). It tells the
 * server the character sets and the TTC version the client will use, with the client's compile-time
 * capabilities.
 * <p>
 * Request, after the type byte 02:
 * <pre>
 *   u16 LE  charset            client (database) character set id
 *   u16 LE  nationalCharset    national character set id
 *   u8      formOfUse          client flags from the handshake (2 when not in the server charset)
 *   u8      flags              0x01: the capabilities were negotiated (copyFrom ran)
 *   u8      ttcVersion         TTC version the client uses from now on: min(bytes[7], server
 *                              compile caps[7]) when negotiated, else 0
 *   u8 n, n bytes              client compile-time capabilities (bytes): [7] TTC version (7),
 *                              [36] 2 when binary XML is asked for; the other bytes are 0
 * </pre>
 * Reply, after the type byte 02: u16 LE charset, u16 LE national charset (as the server will use
 * them), u8 ttcVersion, which must equal the version sent (else protocol error 7002).
 */
public class DataTypesMessage extends NetMessage
{
	/** Index of the TTC version in the compile-time capabilities. */
	public static final int CAP_TTC_VERSION = 7;
	/** Highest TTC version this client speaks. */
	public static final byte CLIENT_TTC_VERSION = 7;

	public short charset;
	public short nationalCharset;
	public byte formOfUse;
	/** The client's compile-time capabilities. */
	public byte[] bytes = new byte[40];

	private boolean negotiated;
	private byte ttcVersion;

	public DataTypesMessage()
	{
		messageType = 2;
		bytes[CAP_TTC_VERSION] = CLIENT_TTC_VERSION;
	}

	/**
	 * Takes the server's compile-time capabilities from the handshake reply: the TTC version sent is
	 * then the lower of the client's and the server's.
	 */
	public void copyFrom(HandshakeMessage handshake)
	{
		byte[] serverCaps = handshake.compileCapabilities;
		if (serverCaps == null || serverCaps.length <= CAP_TTC_VERSION)
			return;
		negotiated = true;
		ttcVersion = (byte)Math.min(bytes[CAP_TTC_VERSION], serverCaps[CAP_TTC_VERSION]);
	}

	@Override
	public void write(NetDataWriter writer)
		throws NetException
	{
		writer.writeLittleEndianShort(charset);
		writer.writeLittleEndianShort(nationalCharset);
		writer.writeByte(formOfUse);
		writer.writeByte((byte)(negotiated ? 1 : 0));
		writer.writeByte(negotiated ? ttcVersion : 0);
		writer.writeByte((byte)bytes.length);
		writer.writeRaw(bytes, 0, bytes.length);
	}

	@Override
	public void read(PacketReader reader)
		throws NetException, SQLException
	{
		reader.skipBytes(4); // the two charsets
		byte accepted = reader.readByte();
		if (accepted != (negotiated ? ttcVersion : 0))
			throw new NetException(7002);
	}
}
