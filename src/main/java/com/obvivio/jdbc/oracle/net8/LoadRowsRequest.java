package com.obvivio.jdbc.oracle.net8;

import com.obvivio.jdbc.oracle.RowBuffer;
import com.obvivio.oracleutil.NetException;

/**
 * Direct-path load, step 2 (function 0x81): sends one batch of rows on a load cursor. Body: UB
 * cursor id, UB stream version (from LoadStartRequest.getStreamVersion), UB row count, UB byte count of the
 * rows, then the rows as RowBuffer.writeTo writes them in that stream version. Reply: code 4 only,
 * with rowsAffected = the rows loaded from this batch.
 */
public class LoadRowsRequest extends CommandRequest
{
    private short cursorId;
    private short streamVersion;
    private RowBuffer rowBuffer;

    public LoadRowsRequest() {
        messageType = 3;
        functionCode = 0x81;
    }

    public void setCursorId(short cursorId) {
        this.cursorId = cursorId;
    }

    /** The stream version the rows are written in. */
    public void setStreamVersion(short streamVersion) {
        this.streamVersion = streamVersion;
    }

    public void setRowBuffer(RowBuffer rowBuffer) {
        this.rowBuffer = rowBuffer;
    }

    @Override
    public void write(NetDataWriter writer) throws NetException {
        writer.writeInt(cursorId);
        writer.writeInt(streamVersion);
        // RowBuffer.getBufferedRowCount() is the number of rows buffered
        writer.writeInt(rowBuffer.getBufferedRowCount());
        writer.writeInt(rowBuffer.getTotalLength());
        rowBuffer.writeTo(writer);
    }
}
