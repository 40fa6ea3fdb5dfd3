/*
 * Sends a command with function code 10 whose request and reply bodies are both empty, so only the
 * message header carries information.
 */
package com.obvivio.jdbc.oracle.net8;

import com.obvivio.oracleutil.NetException;

public class ResetMessage extends CommandRequest
{
    private static String footprint = "$Revision: #1 $";

    public ResetMessage() {
        messageType = 3;
        super.functionCode = 10; // 10, not 9: 9 is logoff (LogoffMessage), 11 cancel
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
