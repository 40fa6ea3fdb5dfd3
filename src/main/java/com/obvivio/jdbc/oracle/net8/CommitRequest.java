/*
 * Sends a request with message type 3, function code 14 and an empty body; read does nothing, so
 * the reply body is ignored.
 */
package com.obvivio.jdbc.oracle.net8;

import com.obvivio.oracleutil.NetException;

public class CommitRequest extends CommandRequest {
    private static String footprint = "$Revision: #1 $";

    public CommitRequest() {
        messageType = 3;
        functionCode = 14;
    }

    @Override
    public void write(NetDataWriter writer) throws NetException {}
    @Override
    public void read(PacketReader reader) throws NetException {}
}
