/*
 * Sends request 5, whose body is the short code followed by the int count, both set through
 * setters before write and zero if never set. read does nothing, which leaves any reply body
 * unread.
 */
package com.obvivio.jdbc.oracle.net8;

import com.obvivio.oracleutil.NetException;

import java.sql.SQLException;

public class CountRequest extends CommandRequest {
    private static String footprint = "$Revision: #1 $";
    private short code;
    private int count;

    public CountRequest() {
        messageType = 3;
        functionCode = 5;
    }

    @Override
    public void read(PacketReader reader) throws NetException, SQLException {}

    @Override
    public void write(NetDataWriter writer) throws NetException {
        writer.writeShort(code);
        writer.writeInt(count);
    }

    public void setCount(int i) {
        count = i;
    }

    public void setCode(short c) {
        code = c;
    }
}
