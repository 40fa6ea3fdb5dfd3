/*
 * Function call 15, the counterpart of CommitRequest's function 14, with an empty request body;
 * write and read do nothing, so no reply body is consumed.
 */
package com.obvivio.jdbc.oracle.net8;

import com.obvivio.oracleutil.NetException;

public class RollbackRequest extends CommandRequest
{
    private static String footprint = "$Revision: #1 $";

    public RollbackRequest() {
        messageType = 3;
        super.functionCode = 15;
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
