/*
 * Builds a request whose reply describes columns, either for an opcode with empty SQL text or for
 * SQL text with opcode 0, and parses that reply into ColumnDescriptor objects. read takes a
 * two-byte count and calls readColumnDescriptor that many times, and getColumns returns the
 * resulting array. readColumnDescriptor walks one descriptor field by field. How many fields it
 * consumes depends on the connection's authVersion and serverVersion, so any mismatch with the
 * peer misaligns every later read.
 */
package com.obvivio.jdbc.oracle.net8;

import com.obvivio.jdbc.oracle.OracleImplConnection;
import com.obvivio.oracleutil.CharacterConverter;
import com.obvivio.oracleutil.NetException;

import java.sql.SQLException;

public class ColumnsRequest extends CommandRequest {
    private static String footprint = "$Revision: #3 $";
    private short opcode;
    private String sqlText;
    private com.obvivio.jdbc.oracle.ColumnDescriptor[] columns;
    /**
     * Stays -1, with columns left null, until read runs.
     */
    private int columnCount;
    /**
     * Copied from nativeFlag. When true, the length sent is the encoded byte count and the text
     * goes through writeRaw; otherwise the char count is sent and non-empty text goes through
     * writeBytes.
     */
    private boolean byteSemantics;
    private OracleImplConnection connection;

    public ColumnsRequest(short op, OracleImplConnection conn) {
        byteSemantics = true;
        messageType = 3;
        functionCode = 98;
        byteSemantics = conn.nativeFlag;
        connection = conn;
        opcode = op;
        sqlText = "";
        columnCount = -1;
    }

    public ColumnsRequest(String sql, OracleImplConnection conn) {
        byteSemantics = true;
        messageType = 3;
        functionCode = 98;
        byteSemantics = conn.nativeFlag;
        connection = conn;
        opcode = 0;
        sqlText = sql;
        columnCount = -1;
    }

    @Override
    public void write(NetDataWriter writer)
        throws NetException {
        byte textBytes[] = writer.getCharConverter().encode(sqlText);
        writer.writeByte((byte)7);
        writer.writeShort(opcode);
        writer.writeBoolean(textBytes.length > 0);
        if (byteSemantics)
            writer.writeInt(textBytes.length);
        else
            writer.writeInt(sqlText.length());
        writer.writeInt(2);
        writer.writeByte((byte)1);
        writer.writeByte((byte)1);
        if (byteSemantics)
            writer.writeRaw(textBytes, 0, textBytes.length);
        else
            if (textBytes.length > 0)
                writer.writeBytes(textBytes, 0, textBytes.length);
    }

    @Override
    public void read(PacketReader reader) throws NetException, SQLException {
        columnCount = reader.readB2();
        columns = new com.obvivio.jdbc.oracle.ColumnDescriptor[columnCount];
        for (int i = 0; i < columnCount; i++) {
            com.obvivio.jdbc.oracle.ColumnDescriptor descriptor = readColumnDescriptor(connection, reader);
            columns[i] = descriptor;
        }
    }

    public static com.obvivio.jdbc.oracle.ColumnDescriptor readColumnDescriptor
    (OracleImplConnection connection, PacketReader reader)
        throws NetException, SQLException {
        int typ = reader.readByte();
        // Shifts a signed byte into the range 0 to 255, so -76 becomes 180, a type with a two-byte
        // scale.
        if (typ < 0)
            typ += 256;
        reader.readByte();
        byte flags = reader.readByte();
        short scale;
        if (typ == 2 || typ == 180 || typ == 181 || typ == 183 || typ == 231)
            scale = reader.readB2();
        else
            scale = reader.readByte();
        int length = reader.readB4();
        // Reads whose results are not assigned are consumed only to keep the later fields aligned.
        reader.readB4();
        reader.readB4();
        reader.readLengthBytes();
        reader.readB2();
        short charsetId = reader.readB2();
        byte form = reader.readByte();
        int sizeSemantics;
        // Older protocol levels carry no separate character length
        if (connection.authVersion < 1 &&
            (connection.authVersion != 0 || connection.serverVersion < 900000000L)) {
            // Here the char length is derived rather than read. Types 1 and 96 in charset 2000
            // with form 2 take half the byte length, so 40 becomes 20; all other columns use the
            // byte length.
            if (typ == 1 || typ == 96) {
                if (charsetId == 2000 && form == 2)
                    sizeSemantics = length / 2;
                else
                    sizeSemantics = length;
            }
            else
                sizeSemantics = length;
        }
        else
            sizeSemantics = reader.readB4();
        byte dflt = reader.readByte();
        reader.readByte();
        byte nameBytes[] = reader.readLengthBytes();
        String name = reader.getDefaultFormat().decode(nameBytes, 0, nameBytes.length);
        nameBytes = reader.readLengthBytes();
        String owner;
        // An owner or type name that is empty or absent becomes null.
        if (nameBytes != null && nameBytes.length > 0)
            owner = reader.getDefaultFormat().decode(nameBytes, 0, nameBytes.length);
        else
            owner = null;
        nameBytes = reader.readLengthBytes();
        String typeName;
        if (nameBytes != null && nameBytes.length > 0)
            typeName = reader.getDefaultFormat().decode(nameBytes, 0, nameBytes.length);
        else
            typeName = null;
        CharacterConverter charFormat;
        // Types 1, 96 and 112 in form 2 decode with the alternate converter; all other columns use
        // the default one.
        if ((typ == 1 || typ == 96 || typ == 112) && form == 2)
            charFormat = reader.getAltFormat();
        else
            charFormat = reader.getDefaultFormat();
        byte version = connection.authVersion;
        // Trailing four-byte fields depend on authVersion. At 0, one is read only when
        // serverVersion is high enough; from 3 one is read, from 6 two are read, and otherwise
        // none.
        if (version == 0) {
            if (connection.serverVersion >= 0x3b9aca00L)
                reader.readB4();
        }
        else {
            if (version >= 3)
                reader.readB4();
            if (version >= 6)
                reader.readB4();
        }
        return new com.obvivio.jdbc.oracle.ColumnDescriptor
               (typ, name, length, flags, sizeSemantics, scale, dflt,
                charsetId, form, owner, typeName, connection, charFormat);
    }

    public com.obvivio.jdbc.oracle.ColumnDescriptor[] getColumns() { return columns; }
}
