package com.obvivio.jdbc.oracle.net8;

import com.obvivio.jdbc.oraclebase.ConversionContext;
import com.obvivio.oracleutil.NetException;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * The Kerberos exchange of the network authentication service: the network-service messages
 * (0xDE AD BE EF) that follow the negotiation when Kerberos was chosen. The connection sets phase
 * and sends or reads this message; the type byte 0xDE is written by sendRequest and read by the
 * caller before read. The token comes from the JDK's GSS-API (Kerberos 5) with the credentials of
 * the current login (ticket cache or JAAS subject).
 * <p>
 * Layout after 0xDE: AD BE EF, u16 total length (from 0xDE), u32 0x0A200000, u16 service count (1),
 * u8 0; the service: u16 type (1 = authentication), u16 sub-packet count, u32 error (0 = none); each
 * sub-packet: u16 length, u16 kind (0 text UTF-8, 1 bytes, 3 u32), the value. All big-endian.
 * <ul>
 * <li>phase 2, read: one text sub-packet, the database's Kerberos service principal
 * (service/host@REALM).</li>
 * <li>phase 3, write: one bytes sub-packet, the initial GSS token (AP-REQ) for that principal.</li>
 * <li>phase 3, read: one bytes sub-packet, the server's reply token (AP-REP, may be empty); the
 * security context must be established after it.</li>
 * <li>phase 4, write: one u32 sub-packet, 0 = done. A phase 4 read only checks the header.</li>
 * </ul>
 * A service error or a GSS failure raises 7144.
 */
public class KerberosMessage extends NetMessage
{
	private static final byte[] MAGIC_REST = { (byte)0xAD, (byte)0xBE, (byte)0xEF };
	private static final int VERSION = 0x0A200000;
	private static final int HEADER_LENGTH = 4 + 2 + 4 + 2 + 1 + 2 + 2 + 4;

	/** The step of the exchange: 2, 3 or 4 (see the class comment); 0 after reset. */
	public int phase;

	private ConversionContext errors;
	private String servicePrincipal;
	private GSSContext context;
	private byte[] token;

	public KerberosMessage(ConversionContext errors)
	{
		this.errors = errors;
		messageType = 0xDE;
	}

	/** Drops the state of an earlier exchange. */
	public void reset()
	{
		phase = 0;
		servicePrincipal = null;
		token = null;
		if (context != null)
		{
			try
			{
				context.dispose();
			}
			catch (GSSException ex)
			{
			}
			context = null;
		}
	}

	@Override
	public void write(NetDataWriter writer)
		throws NetException, SQLException
	{
		if (phase == 3)
		{
			token = initContext(new byte[0]);
			writeHeader(writer, 4 + token.length);
			writer.writeBigEndianShort(token.length);
			writer.writeBigEndianShort(1);
			writer.writeRaw(token, 0, token.length);
		}
		else if (phase == 4)
		{
			writeHeader(writer, 4 + 4);
			writer.writeBigEndianShort(4);
			writer.writeBigEndianShort(3);
			writer.writeZeros(4);
		}
		else
			throw errors.createException(7002, "08001");
	}

	private void writeHeader(NetDataWriter writer, int subPacketLength)
		throws NetException
	{
		writer.writeRaw(MAGIC_REST, 0, MAGIC_REST.length);
		writer.writeBigEndianShort(HEADER_LENGTH + subPacketLength);
		writer.writeBigEndianShort(VERSION >>> 16);
		writer.writeBigEndianShort(VERSION & 0xFFFF);
		writer.writeBigEndianShort(1);
		writer.writeByte((byte)0);
		writer.writeBigEndianShort(1);
		writer.writeBigEndianShort(1);
		writer.writeZeros(4);
	}

	@Override
	public void read(PacketReader reader)
		throws NetException, SQLException
	{
		for (int i = 0; i < MAGIC_REST.length; i++)
			if (reader.readByte() != MAGIC_REST[i])
				throw errors.createException(7002, "08001");
		reader.skipBytes(2 + 4);
		if (phase == 3)
			token = null;
		int services = readShort(reader);
		reader.readByte();
		for (int s = 0; s < services; s++)
		{
			readShort(reader);
			int subPackets = readShort(reader);
			int error = (readShort(reader) << 16) | readShort(reader);
			if (error != 0)
				throw errors.createException(7144, new String[] { "service error " + error }, "08001");
			for (int p = 0; p < subPackets; p++)
			{
				byte[] value = new byte[readShort(reader)];
				int kind = readShort(reader);
				reader.readBytesAcrossPackets(value, 0, value.length);
				if (phase == 2 && kind == 0)
					servicePrincipal = new String(value, StandardCharsets.UTF_8);
				else if (phase == 3 && kind == 1)
					token = value;
			}
		}
		if (phase == 2 && servicePrincipal == null)
			throw errors.createException(7144, new String[] { "no service principal" }, "08001");
		if (phase == 3)
		{
			if (context == null)
				throw errors.createException(7002, "08001");
			if (token != null && token.length > 0 && !context.isEstablished())
				initContext(token);
			if (!context.isEstablished())
				throw errors.createException(7144, new String[] { "the security context was not established" }, "08001");
		}
	}

	private static int readShort(PacketReader reader)
		throws NetException, SQLException
	{
		return ((reader.readByte() & 0xFF) << 8) | (reader.readByte() & 0xFF);
	}

	private byte[] initContext(byte[] input)
		throws SQLException
	{
		if (servicePrincipal == null)
			throw errors.createException(7144, new String[] { "no service principal" }, "08001");
		try
		{
			if (context == null)
			{
				GSSManager manager = GSSManager.getInstance();
				Oid krb5 = new Oid("1.2.840.113554.1.2.2");
				GSSName server = manager.createName(servicePrincipal, new Oid("1.2.840.113554.1.2.2.1"));
				context = manager.createContext(server, krb5, null, GSSContext.DEFAULT_LIFETIME);
				context.requestMutualAuth(true);
			}
			byte[] output = context.initSecContext(input, 0, input.length);
			return (output == null) ? new byte[0] : output;
		}
		catch (GSSException ex)
		{
			throw errors.createException(7144, new String[] { ex.getMessage() }, "08001");
		}
	}
}
