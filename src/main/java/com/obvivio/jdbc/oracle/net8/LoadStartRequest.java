package com.obvivio.jdbc.oracle.net8;

import com.obvivio.jdbc.oracle.ColumnDescriptor;
import com.obvivio.jdbc.oracle.OracleImplConnection;
import com.obvivio.oracleutil.NetException;

import java.sql.SQLException;

/**
 * Direct-path load, step 1 (function 0x80): opens a load cursor on a table for the given columns.
 * Body: UB flags (0x01 keep the cursor after the load), schema and table as UB byte length + CLR
 * (the CLR left out when the length is 0; no schema = the user's), UB column count, then per column
 * in load order: UB name length + CLR name, UB type code, UB max length, UB precision, UB scale,
 * UB charset id, u8 form of use, u8 nullable (1/0). Names are in the connection's character set.
 * Reply: code 8 with B2 cursor id, B2 stream version (100, 200 or 300: the row format LoadRowsRequest
 * sends), B2 column count (must equal the count sent); then code 4 whose lastFetchedRows repeats the
 * cursor id (error 600 = the table cannot be loaded).
 */
public class LoadStartRequest extends CommandRequest
{
    private ColumnDescriptor[] descriptors;
    private boolean retainCursor;
    private String schema;
    private String table;
    private short cursorId;
    private short streamVersion;

    public LoadStartRequest(OracleImplConnection connection) {
        messageType = 3;
        functionCode = 0x80;
    }

    /** The columns to load, in the order their values are sent. */
    public void setDescriptors(ColumnDescriptor[] descriptors) {
        this.descriptors = descriptors;
    }

    public void setRetainCursor(boolean retainCursor) {
        this.retainCursor = retainCursor;
    }

    /** schema may be null. */
    public void setTarget(String schema, String table) {
        this.schema = schema;
        this.table = table;
    }

    public short getCursorId() {
        return cursorId;
    }

    /** The stream version the server asked for. */
    public short getStreamVersion() {
        return streamVersion;
    }

    /** The columns of the load, in stream order. */
    public ColumnDescriptor[] getColumns() {
        return descriptors;
    }

    @Override
    public void write(NetDataWriter writer) throws NetException {
        writer.writeInt(retainCursor ? 1 : 0);
        writeName(writer, schema);
        writeName(writer, table);
        int count = (descriptors == null) ? 0 : descriptors.length;
        writer.writeInt(count);
        for (int i = 0; i < count; i++) {
            ColumnDescriptor column = descriptors[i];
            writeName(writer, column.columnName);
            writer.writeInt(column.typeCode);
            writer.writeInt(column.maxLength);
            writer.writeInt(column.precision);
            writer.writeInt(column.scale);
            writer.writeInt(column.charsetId);
            writer.writeByte((byte)column.formOfUse);
            writer.writeBoolean(column.nullable > 0);
        }
    }

    private static void writeName(NetDataWriter writer, String name) throws NetException {
        byte[] bytes = (name == null) ? new byte[0] : writer.getCharConverter().encode(name);
        writer.writeInt(bytes.length);
        if (bytes.length > 0)
            writer.writeBytes(bytes, 0, bytes.length);
    }

    @Override
    public void read(PacketReader reader) throws NetException, SQLException {
        cursorId = reader.readB2();
        streamVersion = reader.readB2();
        int count = reader.readB2();
        if (count != ((descriptors == null) ? 0 : descriptors.length))
            throw new NetException(7002);
    }
}
