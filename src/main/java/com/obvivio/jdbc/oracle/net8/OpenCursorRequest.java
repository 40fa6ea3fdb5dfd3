/*
 * Requests a cursor with function code 2, sending a fixed two-byte body and storing the server's
 * two-byte reply in status.
 */
package com.obvivio.jdbc.oracle.net8;

import com.obvivio.oracleutil.NetException;

import java.sql.SQLException;

public class OpenCursorRequest extends CommandRequest
{
    private static String footprint = "$Revision: #1 $";
    /**
     * Holds -1 until read stores the reply value.
     */
    public short status;

    public OpenCursorRequest() {
        messageType = 3;
        super.functionCode = 2;
        status = -1;
    }

    @Override
    public void write(NetDataWriter writer)
            throws NetException {
        writer.writeByte((byte)1);
        writer.writeByte((byte)0);
    }

    @Override
    public void read(PacketReader reader)
            throws NetException, SQLException {
        status = reader.readB2();
    }
}
