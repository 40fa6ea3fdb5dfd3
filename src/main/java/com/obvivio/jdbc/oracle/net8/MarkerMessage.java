package com.obvivio.jdbc.oracle.net8;

import com.obvivio.oracleutil.NetException;

public class MarkerMessage extends CommandRequest
{
    private static String footprint = "$Revision: #1 $";

    public MarkerMessage() {
        messageType = 3;
        super.functionCode = 147;
    }

    @Override
    public void write(NetDataWriter writer)
            throws NetException {
    }

    @Override
    public void read(PacketReader reader)
            throws NetException {
    }
}
