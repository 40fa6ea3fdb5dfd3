/*
 * Stores column values for a batch of rows back to back in one byte array whose size is fixed at
 * construction. The constructor maps the format version to a row type. It sizes the array from
 * capacity times rowSize, capped at the connection buffer size but never smaller than one row.
 * fill asks each column accessor to encode its value at totalBytes and records the lengths per
 * column. copyTo then hands stored bytes out by offset when the rows are written.
 */
package com.obvivio.jdbc.oracle;

import com.obvivio.jdbc.oraclebase.ConversionContext;

class FixedRowBuffer extends RowBuffer {

    private byte[] buffer;
    int rowSize;
    int chunkLimit;

    FixedRowBuffer(
            OracleImplConnection connection,
            ColumnDescriptor[] columns,
            ConversionContext context,
            com.obvivio.jdbc.oraclebase.BulkLoadRows rowData,
            int[] columnIndexes,
            int capacity,
            int rowSize,
            int version)
            throws java.sql.SQLException {
        super(connection, columns, context, rowData,
                columnIndexes, capacity, version);
        // Versions other than 100, 200 and 300 leave rowType at its default of 0.
        switch (version) {
            case 100:
                rowType = 12;
                break;
            case 200:
                rowType = 28;
                break;
            case 300:
                rowType = 60;
                break;
        }
        this.rowSize = rowSize;

        int maxSize = connection.bufferSizeKb * 1024;
        int bufSize = capacity * this.rowSize;
        // Example: bufferSizeKb 64 gives 65536; capacity 600 with rowSize 200 asks for 120000, so
        // the array is capped at 65536.
        if (bufSize > maxSize) {
            bufSize = maxSize;
        }
        if (this.rowSize > bufSize) {
            bufSize = this.rowSize;
        }

        buffer = new byte[bufSize];

        // Last start offset at which one more row of rowSize bytes still fits; for example, 65536
        // bytes and rowSize 200 give 65336.
        chunkLimit = buffer.length - this.rowSize;
    }

    public boolean hasSpace() {
        return totalBytes <= chunkLimit;
    }

    public void fill()
            throws java.sql.SQLException {
        ColumnAccessor accessor;
        // Once the per-row arrays are full they are regrown from the average row size so far. The
        // byte array itself keeps its size.
        if (currentRow == capacity) {
            init(buffer.length);
        }
        int bufferOffset = this.totalBytes;
        int len = 0;

        try {
            for (int i = 0; i < accessors.length; i++) {
                accessor = accessors[i];
                if (accessor.isNull()) {
                    // A null stores -1 and writes no bytes, so bufferOffset does not move.
                    lengths[i][currentRow] = -1;
                } else {
                    len = accessor.readValue(
                            buffer, bufferOffset);
                    lengths[i][currentRow] = len;
                    bufferOffset += len;
                }
            }
        } catch (Exception e) {
            throw context.createException(e);
        }
        this.totalBytes = bufferOffset;
    }

    public void copyTo(int offset, byte[] target, int targetOffset, int len) {
        System.arraycopy(buffer, offset, target, targetOffset, len);
    }
}
