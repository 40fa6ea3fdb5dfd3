/*
 * Requests a text value from the server with function code 59 and a fixed four-field body. It then
 * reads a two-byte length, the text, and a four-byte flags value.
 */
package com.obvivio.jdbc.oracle.net8;

import com.obvivio.oracleutil.CharacterConverter;
import com.obvivio.oracleutil.NetException;

import java.sql.SQLException;

public class ServerTextRequest extends CommandRequest
{
    private static String footprint = "$Revision: #1 $";
    public String text;
    public int textFlags;
    private boolean useUnicode;

    public ServerTextRequest(boolean useUnicode) {
        this.useUnicode = useUnicode;
        messageType = 3;
        super.functionCode = 59;
    }

    @Override
    public void write(NetDataWriter writer) throws NetException
    {
        writer.writeByte((byte)1);
        writer.writeShort((short)256);
        writer.writeByte((byte)1);
        writer.writeByte((byte)1);
    }

    @Override
    public void read(PacketReader reader) throws NetException, SQLException
    {
        short length = reader.readB2();
        // With useUnicode the reader decodes the string itself. Otherwise length raw bytes are
        // read and decoded with the reader's default converter. Both paths consume the text before
        // textFlags is read.
        if (useUnicode) {
            text = reader.readString(length);
        }
        else {
            CharacterConverter converter = reader.getDefaultFormat();
            byte[] rawBytes = reader.readFixedBytes(length);
            text = converter.decode(rawBytes, 0, rawBytes.length);
        }
        textFlags = reader.readB4();
    }
}
