/*
 * Sends request 20, whose body is one short, and ignores the reply. setValue reassigns the same
 * message type and function code as the constructor, along with the value.
 */
package com.obvivio.jdbc.oracle.net8;

import com.obvivio.oracleutil.NetException;

public class ShortValuePacket extends CommandRequest {
    private static String footprint = "$Revision: #1 $";
    private short value;

    public ShortValuePacket(short v) {
        messageType = 3;
        functionCode = 20;
        value = v;
    }

    public void setValue(short v) {
        messageType = 3;
        functionCode = 20;
        value = v;
    }

    @Override
    public void write(NetDataWriter writer)
        throws NetException {
        writer.writeShort(value);
    }

    @Override
    public void read(PacketReader reader)
        throws NetException {}
}
