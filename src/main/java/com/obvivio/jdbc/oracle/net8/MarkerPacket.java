package com.obvivio.jdbc.oracle.net8;

import com.obvivio.oracleutil.NetException;

/**
 * Request 14 with an empty body; nothing is read from the response.
 */
public class MarkerPacket extends CommandRequest {
    private static String footprint = "$Revision: #1 $";

    public MarkerPacket() {
        messageType = 3;
        functionCode = 14;
    }

    @Override
    public void write(NetDataWriter writer) throws NetException {}
    @Override
    public void read(PacketReader reader) throws NetException {}
}
