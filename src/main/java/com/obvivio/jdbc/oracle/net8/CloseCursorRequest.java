package com.obvivio.jdbc.oracle.net8;

import com.obvivio.oracleutil.NetException;

/**
 * Request 8 whose body is the id of the cursor to close; the response body is not read.
 */
public class CloseCursorRequest extends CommandRequest {
    private static String footprint = "$Revision: #1 $";
    private short cursorId;

    public CloseCursorRequest(short id) {
        messageType = 3;
        functionCode = 8;
        cursorId = id;
    }

    @Override
    public void write(NetDataWriter writer) throws NetException {
        writer.writeShort(cursorId);
    }

    @Override
    public void read(PacketReader reader) throws NetException {}
}
