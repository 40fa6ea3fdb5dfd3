/*
 * Moves one row of values in one of two modes, chosen by which state is set. With a column array,
 * read fills each non-null column's fetch target and skipResults skips them, using the null bitmap
 * to pass over columns the server left out. With a bind value pool, write sends the input values,
 * holding oversized ones until the end, and read takes back output binds, consuming separator
 * bytes around long values. setColumns clears the pool, and read checks columns first, so a
 * message that has columns ignores any pool.
 */
package com.obvivio.jdbc.oracle.net8;

import com.obvivio.jdbc.oracle.BindValue;
import com.obvivio.jdbc.oracle.BindValuePool;
import com.obvivio.jdbc.oracle.ColumnDescriptor;
import com.obvivio.jdbc.oracle.OracleImplConnection;
import com.obvivio.jdbc.oraclebase.BaseColumn;
import com.obvivio.oracleutil.NetException;

import java.sql.SQLException;

public class RowDataMessage extends NetMessage
{
    private static String footprint = "$Revision: #6 $";
    private BindValuePool rowData;
    private BaseColumn[] columns;
    private int columnCount;
    /**
     * When true, each output bind reads exactly one element and long values get separator
     * handling. When false, an element count is read from the stream for each bind.
     */
    public boolean sendLengths = true;
    /**
     * One entry per bind value, built by buildOverflowFlags; a true entry defers that value to the
     * end of write.
     */
    private boolean[] overflowFlags;
    private OracleImplConnection connection = null;
    public byte[] nullBitmap = null;
    private boolean extendedLength;

    public void setExtendedLength(boolean extendedLength) {
        this.extendedLength = extendedLength;
    }

    public RowDataMessage(OracleImplConnection connection) {
        this.connection = connection;
    }

    /**
     * Clears both column and bind state, so after this call read does nothing until setColumns or
     * setRowData supplies data. The null bitmap is left as it was.
     */
    public void setMessageType(int type) {
        columns = null;
        columnCount = 0;
        rowData = null;
        super.messageType = type;
        extendedLength = false;
    }

    public RowDataMessage(OracleImplConnection connection, boolean extendedLength, BindValuePool rowData) {
        this.connection = connection;
        columns = null;
        columnCount = 0;
        this.rowData = rowData;
        super.messageType = 7;
        this.extendedLength = extendedLength;
    }

    public RowDataMessage(OracleImplConnection connection, BaseColumn[] cols) {
        this.connection = connection;
        columnCount = cols.length;
        columns = cols;
        rowData = null;
        super.messageType = 7;
        extendedLength = false;
    }

    /**
     * Also drops any null bitmap, so a new bitmap must be set after switching columns, or every
     * column is read.
     */
    public void setColumns(BaseColumn[] cols) {
        columnCount = cols.length;
        columns = cols;
        rowData = null;
        super.messageType = 7;
        nullBitmap = null;
    }

    public BindValuePool getRowData() {
        return rowData;
    }

    public void setRowData(BindValuePool rowDesc) {
        rowData = rowDesc;
    }

    /**
     * Values of type 96, 1 or 8 overflow when longer than the connection's bindCount, and every
     * other type when longer than 4000. For example, a type 2 value with longValue 5000 is
     * flagged, while a type 1 value of 100 with bindCount 4000 is not. A null pool gives an empty
     * array.
     */
    public void buildOverflowFlags(BindValuePool rowDesc) {
        int columnCount = rowDesc == null ? 0 : rowDesc.size();
        overflowFlags = new boolean[columnCount];
        for (int i = 0; i < columnCount; i++) {
            BindValue col = rowDesc.values[i];
            int type = col.typeCode;
            if (type != 96 && type != 1 && type != 8) {
                overflowFlags[i] = col.longValue > 4000L;
            }
            else {
                overflowFlags[i] = col.longValue > connection.bindCount;
            }
        }
    }

    @Override
    public void write(NetDataWriter writer) throws NetException, SQLException
    {
        if (rowData != null) {
            boolean remaining = false;
            int columnCount = rowData.size();
            for (int j = 0; j < columnCount; j++) {
                BindValue col = rowData.values[j];
                // Values with flag bit 0x20 or type 109 are sent; every other value is replaced by
                // a single zero byte in its position.
                if ((col.flags & 0x20) != 0 || col.typeCode == 109) {
                    if (overflowFlags == null || !overflowFlags[j]) {
                        col.writeTo(writer);
                    }
                    else {
                        remaining = true;
                    }
                }
                else {
                    writer.writeByte((byte)0);
                }
            }
            // oversized values are sent after all the others
            if (remaining) {
                // The second pass keeps the original order among deferred values: if three values
                // are sent and only the second overflows, the output is value 0, value 2, value 1.
                // overflowFlags is non-null here because remaining is only set when it is.
                for (int k = 0; k < columnCount; k++) {
                    BindValue col = rowData.values[k];
                    if (((col.flags & 0x20) != 0 || col.typeCode == 109) && overflowFlags[k]) {
                        col.writeTo(writer);
                    }
                }
            }
        }
    }

    // a cleared bit in the bitmap marks a column that carries no data
    private final boolean isNull(int column) {
        if (nullBitmap == null) {
            return false;
        }
        // Column 10 uses bit 10 % 8 = 2 (mask 4) of byte 10 / 8 = 1. With no bitmap, no column is
        // treated as null.
        int mask = 1 << column % 8;
        return (mask & nullBitmap[column / 8]) == 0;
    }

    @Override
    public void read(PacketReader reader)
            throws NetException, SQLException
    {
        boolean firstCall = true;
        boolean seenBindValue = false;
        // Column mode: each entry must be a ColumnDescriptor, whose fetch target reads its own
        // value from the stream.
        if (columns != null) {
            int columnCount = this.columnCount;
            for (int i = 0; i < columnCount; i++) {
                if (!isNull(i)) {
                    BaseColumn column = columns[i];
                    ((ColumnDescriptor)column).fetchTarget.readValue(reader);
                }
            }
        }
        else if (rowData != null && rowData.size() > 0) {
            for (int j = 0; j < rowData.size(); j++) {
                BindValue val = rowData.values[j];
                if (val.isOutputBind()) {
                    // A byte precedes an output bind that follows a long one, and a long bind that
                    // is not the first output bind and follows a short one also gets a byte first.
                    // Tracing short A, long B, short C gives nothing before A, one byte before B
                    // and one before C.
                    if (seenBindValue) {
                        reader.readByte();
                    }
                    // A bind counts as long when sendLengths is set, its longValue exceeds 4000,
                    // and either extendedLength is set or serverVersion is below 1000000000.
                    if (sendLengths && val.longValue > 4000L && (extendedLength || connection.serverVersion < 1000000000L)) {
                        if (!firstCall && !seenBindValue) {
                            reader.readByte();
                        }
                        seenBindValue = true;
                    }
                    else {
                        seenBindValue = false;
                    }
                    // Type 102 carries a prefix: one byte in extended mode; otherwise a byte, a
                    // four-byte value and 86 bytes kept as the bind's descriptors.
                    if (val.typeCode == 102) {
                        if (extendedLength) {
                            reader.skipByte();
                        }
                        else {
                            reader.readByte();
                            reader.readB4();
                            val.bindDescriptors = reader.readFixedBytes(86);
                        }
                    }
                    int numberOfElements;
                    if (sendLengths) {
                        numberOfElements = 1;
                    }
                    else {
                        numberOfElements = reader.readB4();
                    }
                    // The bind value reads its own elements from the reader. firstCall is cleared
                    // only after an output bind, so input binds do not affect the separator logic.
                    val.allocateElements(numberOfElements, reader, connection);
                    firstCall = false;
                }
            }
        }
    }

    @Override
    public void skipResults(BufferedPacketReader reader)
            throws NetException, SQLException
    {
        // Mirrors the column branch of read, skipping rather than reading each non-null column;
        // bind values are not handled here.
        int columnCount = this.columnCount;
        for (int i = 0; i < columnCount; i++) {
            ColumnDescriptor column = (ColumnDescriptor)columns[i];
            if (!isNull(i))
                column.fetchTarget.skipValue(reader);
        }

    }
}
