package com.obvivio.jdbc.oracle.net8;

import com.obvivio.oracleutil.NetException;

/**
 * Direct-path load, step 3 (function 0x82): ends a load cursor. Body: UB cursor id, u8 operation
 * (2 = finish: keep the loaded rows, 1 = abort: drop them). Reply: code 4 only.
 */
public class LoadEndRequest extends CommandRequest
{
    private short cursorId;
    private byte operation;

    public LoadEndRequest() {
        messageType = 3;
        functionCode = 0x82;
    }

    public void setCursorId(short cursorId) {
        this.cursorId = cursorId;
    }

    public void setOperation(byte operation) {
        this.operation = operation;
    }

    @Override
    public void write(NetDataWriter writer) throws NetException {
        writer.writeInt(cursorId);
        writer.writeByte(operation);
    }
}
