/*
 * Parses a server message of type 6 carrying an opcode, session id, serial number and two flag
 * fields, followed by an optional data block; nothing is sent for it. skipResults walks the same
 * layout on a buffered reader. It discards the fixed fields but still captures the data block, so
 * getData reflects whichever of the two methods ran last.
 */
package com.obvivio.jdbc.oracle.net8;

import com.obvivio.oracleutil.NetException;

import java.sql.SQLException;

public class ParameterMessage extends NetMessage
{
    private static String footprint = "$Revision: #1 $";
    private boolean hasData;
    public int opcode;
    public int sessionId;
    public int serialNumber;
    public int flags;
    public int extraFlags;
    private byte data[];

    public ParameterMessage() {
        super.messageType = 6;
    }

    @Override
    public void write(NetDataWriter writer) throws NetException
    {
    }

    /**
     * Returns null when the most recent parse found no data block, even if an older array is still
     * held.
     */
    public byte[] getData() {
        return hasData ? data : null;
    }

    @Override
    public void read(PacketReader reader)
            throws NetException, SQLException
    {
        opcode = reader.readByte();
        sessionId = reader.readB2();
        serialNumber = reader.readB2();
        flags = reader.readB2();
        flags = ((flags < 0) ? (flags + 256) : flags);
        extraFlags = reader.readB2();
        // A positive indicator means a one-byte length (0 to 255) and that many bytes follow. The
        // array is reallocated only when the length differs, so an array returned earlier by
        // getData can be overwritten in place by a later read.
        if (reader.readB2() > 0) {
            int length = reader.readByte() & 0xFF;
            if (data == null || data.length != length) {
                data = new byte[length];
            }
            reader.readBytesAcrossPackets(data, 0, length);
            hasData = true;
        }
        else {
            hasData = false;
        }
        // A second optional block is consumed without being stored.
        if (reader.readB2() > 0) {
            reader.skipLengthBytes();
        }
    }

    @Override
    public void skipResults(BufferedPacketReader reader)
            throws NetException, SQLException
    {
        reader.skipByte();
        reader.skipLenShort();
        reader.skipLenShort();
        reader.skipLenShort();
        reader.skipLenShort();
        if (reader.readB2() > 0) {
            int length = reader.readByte() & 0xFF;
            if (data == null || data.length != length) {
                data = new byte[length];
            }
            reader.readBytesAcrossPackets(data, 0, length);
            hasData = true;
        }
        else {
            hasData = false;
        }
        if (reader.readB2() > 0)
            reader.skipLengthBytes();
    }
}
