/*
 * Performs the protocol negotiation exchange. write offers a descending list of protocol levels
 * from 6 to 0, followed by a zero-terminated client identifier. read parses the server's answer:
 * the chosen protocol level, the server's version string, flags and character set id. It then
 * skips an authentication list and a length-prefixed block, and for level 6 and above keeps two
 * capability arrays.
 */
package com.obvivio.jdbc.oracle.net8;

import com.obvivio.oracleutil.NetException;

import java.sql.SQLException;

public class HandshakeMessage extends NetMessage
{
    private static String footprint = "$Revision: #3 $";
    public int protocolVersion;
    public String serverVersion;
    public int serverFlags;
    public int charset;
    public int authCount;
    public byte compileCapabilities[];
    public byte runtimeCapabilities[];
    private byte protocolVersions[] = {6, 5, 4, 3, 2, 1, 0};
    private byte clientVersionString[] = {74, 97, 118, 97, 95, 84, 84, 67, 45, 56, 46, 50, 46, 48, 0};

    public HandshakeMessage() {
        super.messageType = 1;
    }

    @Override
    public void write(NetDataWriter writer) throws NetException
    {
        writer.writeRaw(protocolVersions, 0, protocolVersions.length);
        writer.writeRaw(clientVersionString, 0, clientVersionString.length);
    }

    @Override
    public void read(PacketReader reader) throws NetException, SQLException
    {
        protocolVersion = reader.readByte();
        // One byte after the protocol level is read and discarded.
        reader.readByte();
        serverVersion = readCString(reader);
        serverFlags = reader.readLittleEndianShort();
        charset = reader.readByte();
        authCount = reader.readLittleEndianShort();
        // Each authentication entry is a byte and a little-endian int, both discarded.
        for (int j = 0; j < authCount; j++) {
            reader.readByte();
            reader.readLittleEndianInt();
        }
        // Big-endian two-byte length: bytes 0x01 and 0x2C give 256 + 44 = 300, and those 300 bytes
        // are read into a scratch buffer and dropped.
        int length = 256 * (reader.readByte() & 0xff) + (reader.readByte() & 0xff);
        byte skipBuffer[] = new byte[Math.max(length, 100)];
        reader.readBytesAcrossPackets(skipBuffer, 0, length);
        if (protocolVersion >= 6) {
            // Each capability array is prefixed by one unsigned length byte, so it holds 0 to 255
            // bytes.
            int compileCapabilitiesLength = reader.readByte() & 0xff;
            compileCapabilities = new byte[compileCapabilitiesLength];
            reader.readBytesAcrossPackets(compileCapabilities, 0, compileCapabilitiesLength);
            int runtimeCapabilitiesLength = reader.readByte() & 0xff;
            runtimeCapabilities = new byte[runtimeCapabilitiesLength];
            reader.readBytesAcrossPackets(runtimeCapabilities, 0, runtimeCapabilitiesLength);
        }
    }

    private final String readCString(PacketReader reader)
            throws NetException, SQLException
    {
        // Each byte is masked to 0..255 and widened straight to a char, so byte 0xE9 becomes
        // U+00E9. The terminating zero is consumed but not appended.
        StringBuilder buffer = new StringBuilder(40);
        short c = (short)(reader.readByte() & 0xff);
        while (c != 0) {
            buffer.append((char)c);
            c = (short)(reader.readByte() & 0xff);
        }
        return buffer.toString();
    }
}
