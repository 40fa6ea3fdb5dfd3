/*
 * Piggybacked function call 107 (message type 17) whose body is the session id, the serial number
 * and a constant 1; its reply body is not read.
 */
package com.obvivio.jdbc.oracle.net8;

import com.obvivio.oracleutil.NetException;

import java.sql.SQLException;

public class SessionSwitchRequest extends CommandRequest
{
    private static String footprint = "$Revision: #1 $";
    public int sessionId = 0;
    public int serialNum = 0;

    /**
     * Both strings are parsed as decimal ints, so a null or non-numeric argument throws
     * NumberFormatException here, before anything is sent.
     */
    public SessionSwitchRequest(String sessionId, String serialNum) {
        messageType = 17;
        super.functionCode = 107;
        this.sessionId = Integer.parseInt(sessionId);
        this.serialNum = Integer.parseInt(serialNum);
    }

    @Override
    public void write(NetDataWriter writer)
            throws NetException {
        writer.writeInt(sessionId);
        writer.writeInt(serialNum);
        writer.writeInt(1);
    }

    @Override
    public void read(PacketReader reader)
            throws NetException, SQLException {
    }
}
