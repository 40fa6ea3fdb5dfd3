/*
 * Sends function code 67 with a constant body that depends on no field or connection state. It
 * reads back a two-byte count followed by that many four-byte values, all discarded.
 */
package com.obvivio.jdbc.oracle.net8;

import com.obvivio.oracleutil.NetException;

import java.sql.SQLException;

public class ParameterListRequest extends CommandRequest
{
    private static String footprint = "$Revision: #1 $";

    public ParameterListRequest() {
        messageType = 3;
        super.functionCode = 67;
    }

    @Override
    public void write(NetDataWriter writer)
            throws NetException {
        // The sequence is fixed; changing the order or width of any write changes the bytes the
        // server parses.
        writer.writeInt(0);
        writer.writeInt(3);
        writer.writeByte((byte)1);
        writer.writeInt(3);
        writer.writeByte((byte)0);
        writer.writeInt(0);
        writer.writeByte((byte)0);
        writer.writeInt(0);
        writer.writeByte((byte)1);
        writer.writeInt(3);
        writer.writeByte((byte)1);
        writer.writeByte((byte)0);
        writer.writeInt(0);
        writer.writeByte((byte)0);
        writer.writeByte((byte)0);
        writer.writeInt(0);
        writer.writeByte((byte)0);
        writer.writeInt(7);
        writer.writeInt(0);
        writer.writeInt(0);
    }

    @Override
    public void read(PacketReader reader)
            throws NetException, SQLException {
        // A count of 0 or less reads nothing further; each counted value is read only to move past
        // it.
        int count = reader.readB2();
        for (int j = 0; j < count; j++) {
            reader.readB4();
        }
    }
}
