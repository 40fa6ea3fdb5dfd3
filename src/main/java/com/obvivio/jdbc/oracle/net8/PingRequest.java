/*
 * Function call 147 with an empty request body; write and read are overridden to do nothing, so no
 * reply body is consumed.
 */
package com.obvivio.jdbc.oracle.net8;

import com.obvivio.oracleutil.NetException;

public class PingRequest extends CommandRequest
{
    private static String footprint = "$Revision: #1 $";

    public PingRequest() {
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
