package com.obvivio.jdbc.oracle.net8;

import com.obvivio.oracleutil.NetException;

public class EmptyBodyRequest extends CommandRequest
{
    private static String footprint = "$Revision: #1 $";

    public EmptyBodyRequest() {
        type = 3;
        super.opcode = 15;
    }

    @Override
    public void writeBody(NetDataWriter writer)
            throws NetException {
    }

    @Override
    public void readBody(PacketReader reader)
            throws NetException {
    }
}
