package com.obvivio.jdbc.oracle.net8;

import com.obvivio.oracleutil.NetException;

import java.sql.SQLException;

/**
 * Direct-path load state (function 0x83): asks which load cursors the session still holds, e.g.
 * after a broken load. Empty body. Reply: code 8 with B2 n and n x B2 cursor ids (kept in
 * cursorIds), then code 4.
 */
public class LoadStateRequest extends CommandRequest
{
    public short[] cursorIds = new short[0];

    public LoadStateRequest() {
        messageType = 3;
        functionCode = 0x83;
    }

    @Override
    public void read(PacketReader reader) throws NetException, SQLException {
        int count = reader.readB2();
        cursorIds = new short[Math.max(count, 0)];
        for (int i = 0; i < cursorIds.length; i++)
            cursorIds[i] = reader.readB2();
    }
}
