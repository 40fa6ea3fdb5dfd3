package com.obvivio.jdbc.oracle.net8;

import com.obvivio.oracleutil.NetException;

/**
 * Request 8 whose body is one short code; the response body is not read.
 */
public class CloseCursorRequest extends CommandRequest {
    private static String footprint = "$Revision: #1 $";
    private short code;

    public CloseCursorRequest(short c) {
        messageType = 3;
        functionCode = 8;
        code = c;
    }

    @Override
    public void write(NetDataWriter writer) throws NetException {
        writer.writeShort(code);
    }

    @Override
    public void read(PacketReader reader) throws NetException {}
}
