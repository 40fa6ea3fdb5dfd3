/*
 * Collects rows from a bulk-load row source and encodes them for a NetDataWriter. create picks a
 * subclass by column sizes; each subclass's fill uses one ColumnAccessor per column to encode the
 * current values and record their lengths. endRow then computes the row's encoded length and type,
 * adds it to totalLength and advances currentRow. writeTo replays the buffered rows in order,
 * writing type bytes, group counts and length prefixes, and passes the buffer itself as the
 * ByteSource for value bytes. Both writeTo and writeColumns check that the bytes they count match
 * what endRow computed. reset clears the counters for the next batch.
 */
package com.obvivio.jdbc.oracle;

import com.obvivio.jdbc.oracle.net8.NetDataWriter;
import com.obvivio.jdbc.oraclebase.ConversionContext;

import java.io.Reader;
import java.sql.Types;

public abstract class RowBuffer implements ByteSource {

    private static String footprint = "$Revision: #2 $";
    /**
     * Most columns written in one group; rows with more columns are split into groups of at most
     * this many, each with its own count byte.
     */
    static int maxColumns = 255;
    /**
     * Indexed [column][row]. Holds -1 for null, otherwise the encoded byte count returned by the
     * accessor.
     */
    protected int[][] lengths;
    /**
     * Filled by endRow for each row and read back by writeTo, which checks its own byte count
     * against them.
     */
    protected int[] rowLengths;
    protected byte[] rowTypes;
    protected int currentRow;
    /**
     * Bytes of column data stored so far, which is also the offset where the next value goes.
     */
    protected int totalBytes;
    /**
     * Sum of endRow's row lengths, including type, count and length-prefix bytes; writeTo checks
     * its total output against this.
     */
    protected int totalLength;
    protected int version;
    protected int capacity;
    /**
     * Default type byte for this buffer's rows, set by the subclass from version; endRow may pick
     * another value for a single row.
     */
    protected byte rowType;
    protected ColumnDescriptor[] columns;
    protected com.obvivio.jdbc.oraclebase.BulkLoadRows rowData;
    protected ColumnAccessor[] accessors;
    protected int[] columnIndexes;
    protected OracleImplConnection connection;
    protected ConversionContext context;

    /**
     * Chooses the buffer kind. Any column whose dataSize exceeds 4000, or whose values are streamed
     * (LONG, LOB), selects ChunkedRowBuffer with 8192, or a smaller nonzero requested value.
     * Otherwise a FixedRowBuffer is sized from
     * the connection buffer and the estimated row size.
     */
    public static RowBuffer create(
            OracleImplConnection connection,
            ColumnDescriptor[] columns,
            ConversionContext context,
            com.obvivio.jdbc.oraclebase.BulkLoadRows rowData,
            int[] columnIndexes,
            int requested,
            int version)
            throws java.sql.SQLException {

        boolean gt4k = false;
        int buflen = 0;
        RowBuffer rb;

        for (int i = 0; i < columns.length; i++) {
            if (columns[i].maxLength > 4000 || columns[i].streamType != 0) {
                gt4k = true;
                break;
            }
        }

        if (gt4k) {
            buflen = 8192;
            if (requested != 0) {
                // Honor the requested length
                if (requested < buflen) {
                    buflen = requested;
                }
            }
            rb = new ChunkedRowBuffer(connection, columns, context, rowData, columnIndexes, buflen, version);
        } else {

            // Shifting by 10 turns kilobytes into bytes, so 32 becomes 32768.
            buflen = connection.bufferSizeKb;
            buflen = buflen << 10;

            int rowSize = 0;
            rowSize = RowSizeEstimator.estimate(columns, false);
            // Keeps the division below from dividing by zero.
            if (rowSize == 0) {
                rowSize = 1;
            }
            // Example: 32768 bytes with rowSize 200 gives 163 expected rows.
            int expectedRows = buflen / rowSize;
            if (expectedRows == 0) {
                expectedRows = 1;
            }

            // With 163 expected rows, a request of 100 gives capacity 100, and a request of 500 is
            // cut to 163 + 81 = 244.
            if (requested != 0) {
                // Honor the requested length
                if (requested < expectedRows) {
                    buflen = requested;
                } else {
                    buflen = expectedRows + expectedRows / 2;
                    if (requested < buflen) {
                        buflen = requested;
                    }
                }
            } else {

                // With no request, capacity is half again the expected rows, so 163 becomes 244.
                buflen = expectedRows + expectedRows / 2;
            }
            // rowSize travels on as the fixed buffer's per-row size.
            rb = new FixedRowBuffer(connection, columns, context, rowData, columnIndexes, buflen, rowSize, version);
        }
        return rb;
    }

    /**
     * The per-row arrays are sized by capacity, and every accessor is built here. An unsupported
     * column type therefore fails at construction rather than on the first fill.
     */
    protected RowBuffer(
            OracleImplConnection connection,
            ColumnDescriptor[] columns,
            ConversionContext context,
            com.obvivio.jdbc.oraclebase.BulkLoadRows rowData,
            int[] columnIndexes,
            int capacity,
            int version)
            throws java.sql.SQLException {

        this.connection = connection;
        this.columns = columns;
        this.context = context;
        this.rowData = rowData;
        this.columnIndexes = columnIndexes;
        this.capacity = capacity;
        this.version = version;
        lengths = new int[columns.length][capacity];
        rowLengths = new int[capacity];
        rowTypes = new byte[capacity];
        accessors = new ColumnAccessor[columns.length];
        initAccessors();
    }

    // Grows the per-row arrays, estimating the row count from the average row size so far
    protected void init(int length) {
        // Example: 400 rows in 12000 bytes average 30; with length 65536 that gives 2184 rows,
        // plus 218, for 2402. The existing entries are copied into the larger arrays.
        int expected = this.totalBytes / this.capacity;

        int rows = length / expected;
        rows += rows / 10;

        int[][] newLengths = new int[columns.length][rows];
        for (int i = 0; i < columns.length; i++) {
            for (int j = 0; j < this.capacity; j++) {
                newLengths[i][j] = lengths[i][j];
            }
        }

        lengths = newLengths;

        int[] newRowLengths = new int[rows];
        for (int i = 0; i < capacity; i++) {
            newRowLengths[i] = rowLengths[i];
        }
        rowLengths = newRowLengths;

        byte[] newRowTypes = new byte[rows];
        for (int i = 0; i < capacity; i++) {
            newRowTypes[i] = rowTypes[i];
        }
        rowTypes = newRowTypes;

        // Capacity becomes the new row count, so the subclass's fill sees room again.
        capacity = rows;
    }

    final int getLength(int row, int column) {
        return lengths[column][row];
    }

    private final byte getRowType(int row) {
        return rowTypes[row];
    }

    public int getBufferedRowCount() {
        return currentRow;
    }

    public int getTotalLength() {
        return totalLength;
    }

    public int getRowLength(int row) {
        return rowLengths[row];
    }

    public abstract boolean hasSpace();

    /**
     * The arrays and capacity are kept, so arrays grown by init stay grown for the next batch.
     */
    public void reset() throws com.obvivio.oracleutil.NetException {
        currentRow = 0;
        totalBytes = 0;
        totalLength = 0;
    }

    /**
     * Computes the same byte count that writeTo will emit for this row. For versions other than
     * 300, each value costs 2 length bytes plus its data, and a null costs 2. For version 300, a
     * null costs 1, a value of up to 250 bytes costs 1 plus data, and a longer one costs 3 plus
     * data.
     */
    public void endRow() throws com.obvivio.oracleutil.NetException {
        int rowlen = 0;
        int len = 0;
        byte rowType = this.rowType;

        for (int i = 0; i < columns.length; i++) {
            len = lengths[i][currentRow];

            if (version != 300) {
                if (len == -1) {
                    len = 2;
                } else {
                    len += 2;
                }
            } else {

                if (len == -1) {
                    len = 1;
                } else if (len <= 250) {
                    len = len + 1;
                } else {
                    com.obvivio.oracleutil.DiagnosticLog.check(
                            "not expecting large chunks",
                            len <= 65520);
                    len = len + 3;
                }
            }
            rowlen += len;
        }
        // A row of type 60 that is longer than 65516 bytes is sent as type 12 instead.
        if (rowlen > 65516 && rowType == 60) {
            rowType = 12;
        }
        // Example: 600 columns form groups of 255, 255 and 90, so 4 plus 2 bytes are added. That
        // matches writeTo's type byte, three count bytes and two marker bytes.
        if (columns.length > maxColumns) {
            rowType = 8;
            rowlen += (columns.length / maxColumns) << 1;
            if (columns.length % maxColumns != 0) {
                rowlen += 2;
            }
        } else if (rowType != 12) {
            rowlen += 4;
        } else {
            rowlen += 2;
        }

        totalLength += rowlen;
        rowLengths[currentRow] = rowlen;
        rowTypes[currentRow] = rowType;
        currentRow++;
    }

    public abstract void fill() throws java.sql.SQLException;

    public abstract void copyTo(
            int offset, byte[] target, int targetOffset, int len)
            throws com.obvivio.oracleutil.NetException;

    /**
     * colOffset is never reset between rows, so values are read back in the exact order fill
     * stored them. This relies on the subclass storing them contiguously.
     */
    public void writeTo(NetDataWriter writer) throws com.obvivio.oracleutil.NetException {
        int len = 0;
        int totalData = 0;
        int row = 0;
        int column = 0;
        int rows = currentRow;
        int colLimit = 0;
        int remainder = 0;
        int dataLength = 0;
        // One-element arrays let writeColumns advance the offset and the row byte count for this
        // caller.
        int[] colOffset = new int[1];
        colOffset[0] = 0;
        int[] rowLength = new int[1];


        for (row = 0; row < rows; row++) {
            rowLength[0] = 0;

            byte rowType = getRowType(row);
            writer.writeByte(rowType);
            rowLength[0]++;

            int cols = columns.length;
            if (rowType == 9) {
                // Columns longer than 65520 bytes are written in several chunks
                colLimit = findSplitPoint(row);
                remainder = writeColumns(
                        writer, row, 1, colLimit, getLength(row, 0),
                        colOffset, rowLength);
                column = colLimit;
                byte[] marker = new byte[1];
                // Each pass writes a chunk that starts with the carried remainder. Marker 3 means
                // another chunk follows, and 6 ends the row.
                do {
                    len = countChunk(row, column, remainder, marker);
                    writer.writeByte(marker[0]);
                    rowLength[0]++;
                    remainder = writeColumns(
                            writer, row, column,
                            len, remainder, colOffset, rowLength);
                    // The first value in a chunk is the carried remainder, not a new column, so
                    // only len - 1 new columns were consumed.
                    column += len - 1;
                } while (marker[0] == 3);
            } else {

                // Rows of type 12 and 8 carry no 2-byte length, which matches endRow's smaller
                // overhead for them.
                if (rowType != 12 && rowType != 8) {
                    writer.writeBigEndianShort(getRowLength(row));
                    rowLength[0] += 2;
                }

                // Example: 300 columns are written as one group of 255 followed by one of 45.
                for (column = 0; column < cols; column += len) {
                    if (((cols - column) > maxColumns)) {
                        len = maxColumns;
                    } else {
                        len = cols - column;
                    }

                    // Each group after the first is preceded by 0 when more groups follow, or 4
                    // when it is the last.
                    if (column != 0) {
                        if (column + len < cols) {
                            writer.writeByte((byte) 0);
                        } else {
                            writer.writeByte((byte) 4);
                        }
                        rowLength[0]++;
                    }
                    writer.writeByte((byte) len);
                    rowLength[0]++;

                    for (colLimit = 0; colLimit < len; colLimit++) {
                        dataLength = getLength(row, column + colLimit);
                        if (version == 300) {
                            if (dataLength == -1) {
                                // A null is the single byte 255. dataLength becomes 0 so colOffset
                                // stays put.
                                writer.writeByte((byte) -1);
                                rowLength[0]++;
                                dataLength = 0;
                            } else if (dataLength <= 250) {
                                writer.writeByte((byte) dataLength);
                                writer.writeFrom(this, colOffset[0], dataLength);
                                rowLength[0] += dataLength + 1;
                            } else {
                                // Values longer than 250 bytes use the escape byte 254 followed by
                                // a 2-byte length.
                                writer.writeByte((byte) -2);
                                writer.writeBigEndianShort(dataLength);
                                writer.writeFrom(this, colOffset[0], dataLength);
                                rowLength[0] += dataLength + 3;
                            }
                        } else {
                            // For versions other than 300, a null is written as the two bytes 255
                            // 255 in place of a length.
                            if (dataLength == -1) {
                                writer.writeByte((byte) -1);
                                writer.writeByte((byte) -1);
                                rowLength[0] += 2;
                                dataLength = 0;
                            } else {
                                writer.writeBigEndianShort(dataLength);
                                writer.writeFrom(this, colOffset[0], dataLength);
                                rowLength[0] += dataLength + 2;
                            }
                        }
                        colOffset[0] += dataLength;
                    }
                }
            }

            // The bytes written must equal what endRow computed for this row, or the check reports
            // it.
            com.obvivio.oracleutil.DiagnosticLog.check(
                    "unexpected row length",
                    rowLength[0] == getRowLength(row));

            totalData += rowLength[0];
        }

        com.obvivio.oracleutil.DiagnosticLog.check(
                "unexpected total length", totalData == this.totalLength);
    }

    /**
     * Writes a chunk of len values. The first value's length is passed in as firstLength, and later
     * ones are read from getLength starting at column. With a null writer nothing is written but
     * rowLength still advances, so the same code can size a chunk. Returns the bytes of a split value
     * still to be written, or 0.
     */
    protected int writeColumns(
            NetDataWriter writer,
            int row,
            int column,
            int len,
            int firstLength,
            int[] colOffset,
            int[] rowLength)
            throws com.obvivio.oracleutil.NetException {
        int colsWritten = 0;
        int dataLen = firstLength;

        if (writer != null) {
            writer.writeByte((byte) len);
        }

        // The count byte is counted even when writer is null, so sizing and writing give the same
        // total.
        rowLength[0]++;
        while (true) {
            colsWritten++;
            if (version != 300) {
                if (dataLen == -1) {
                    if (writer != null) {
                        writer.writeByte((byte) 255);
                        writer.writeByte((byte) 255);
                    }
                    rowLength[0] += 2;
                    dataLen = 0;
                } else if (dataLen > 65520) {
                    com.obvivio.oracleutil.DiagnosticLog.check(
                            "unexpected columns written",
                            colsWritten == len);
                    if (writer != null) {
                        writer.writeBigEndianShort(65520);
                        writer.writeFrom(this, colOffset[0], 65520);
                    }
                    rowLength[0] += 65520 + 2;

                    colOffset[0] += 65520;
                    // The rest of this column goes into the next chunk
                    return dataLen - 65520;
                } else {
                    if (writer != null) {
                        writer.writeBigEndianShort(dataLen);
                        writer.writeFrom(this, colOffset[0], dataLen);
                    }
                    rowLength[0] += dataLen + 2;
                }

            } else {

                if (dataLen == -1) {
                    if (writer != null) {
                        writer.writeByte((byte) 255);
                    }
                    rowLength[0]++;
                    dataLen = 0;
                } else if (dataLen <= 250) {
                    if (writer != null) {
                        writer.writeByte((byte) dataLen);
                        writer.writeFrom(this, colOffset[0], dataLen);
                    }
                    rowLength[0] += dataLen + 1;
                } else if (dataLen > 65520) {
                    com.obvivio.oracleutil.DiagnosticLog.check(
                            "unexpected columns written",
                            colsWritten == len);

                    if (writer != null) {
                        writer.writeByte((byte) -2);
                        writer.writeBigEndianShort(65520);
                        writer.writeFrom(this, colOffset[0], 65520);
                    }
                    rowLength[0] += 65520 + 3;

                    colOffset[0] += 65520;
                    // The rest of this column goes into the next chunk
                    return dataLen - 65520;
                } else {

                    if (writer != null) {
                        writer.writeByte((byte) -2);
                        writer.writeBigEndianShort(dataLen);
                        writer.writeFrom(this, colOffset[0], dataLen);
                    }
                    rowLength[0] += dataLen + 3;
                }
            }

            colOffset[0] += dataLen;

            if (colsWritten >= len) {
                break;
            }
            // The next length is read only after a value is written, so the first value comes from
            // firstLength and later ones from column onward.
            dataLen = getLength(row, column);
            column++;
        }
        return 0;
    }

    /**
     * Returns the number of values in the first chunk. If an oversized value sits at index 3
     * within the first group, the result is 4. Otherwise the result is maxColumns when the row has
     * more columns than that, or Integer.MAX_VALUE when no split is needed.
     */
    protected int findSplitPoint(int row) {
        int cols = columns.length;
        int max = Integer.MAX_VALUE;

        if (cols > maxColumns) {
            max = maxColumns;
        } else {
            max = cols;
        }

        for (int i = 0; i < max; i++) {
            if (getLength(row, i) > 65520) {
                return i + 1;
            }
        }

        if (max != cols) {
            return max;
        } else {
            return Integer.MAX_VALUE;
        }
    }

    protected int countChunk(int row, int column, int remainder, byte[] marker) {
        // len starts at 1 to count the carried remainder.
        int len = 1;

        marker[0] = 3;
        // A remainder that is still over 65520 fills a chunk by itself, and marker 3 says more
        // follows.
        if (remainder > 65520) {
            return len;
        }

        // Columns are added until one is oversized, which ends the chunk with marker 3, or until
        // the group limit is reached. If the columns run out first, marker 6 marks the last chunk.
        for (int col = column; col < columns.length; col++) {
            len++;
            if (getLength(row, col) > 65520) {
                return len;
            }

            if (len > maxColumns) {
                return maxColumns;
            }
        }

        marker[0] = 6;
        return len;
    }

    /**
     * A column index at or beyond the source's column count gets a NullAccessor, so that column is
     * always sent as null. Otherwise the accessor is chosen by typeCode. For codes 1 and 96,
     * access mode 1 picks the char-array variants. Code 2 becomes boolean for BIT or BOOLEAN, and
     * code 181 is read as a timestamp only for Types.TIMESTAMP and otherwise parsed from text. Any
     * other code throws.
     */
    private final void initAccessors() throws java.sql.SQLException {
        boolean binary;
        ColumnAccessor accessor;
        int sqlType = 0;
        int available = rowData.getColumnCount();
        int columnIndex = 0;

        for (int i = 0; i < columns.length; i++) {
            accessor = null;
            columnIndex = columnIndexes[i];
            ColumnDescriptor column = columns[i];
            sqlType = 0;

            if (columnIndex >= available) {
                accessor = new NullAccessor();
                accessors[i] = accessor;
            } else {

                binary = (rowData.getAccessMode() == 1);
                sqlType = rowData.getColumnType(columnIndex);

                switch (column.typeCode) {
                    case 1:
                        if (binary) {
                            accessor = new BinaryVarcharAccessor();
                        } else {
                            accessor = new VarcharAccessor();
                        }
                        break;
                    case 96:
                        if (binary) {
                            accessor = new FixedCharAccessor();
                        } else {
                            accessor = new CharAccessor();
                        }
                        break;
                    case 2:
                        if (sqlType == Types.BIT || sqlType == Types.BOOLEAN) {
                            accessor = new BooleanAccessor();
                        } else {
                            accessor = new NumberAccessor();
                        }
                        break;

                    case 100:
                        accessor = new FloatAccessor();
                        break;
                    case 101:
                        accessor = new DoubleAccessor();
                        break;
                    case 180:
                        accessor = new TimestampAccessor();
                        break;
                    case 12:
                        accessor = new DateAccessor();
                        break;
                    case 181:
                        if (sqlType == Types.TIMESTAMP) {
                            accessor = new TimestampTzAccessor();
                        } else {
                            accessor = new TimestampTzTextAccessor();
                        }
                        break;
                    case 23:
                        accessor = new RawAccessor();
                        break;
                    case 112:
                    case 8:
                        accessor = new ClobAccessor();
                        break;
                    case 113:
                    case 24:
                        accessor = new LobStreamAccessor();
                        break;
                    case 231:
                        accessor = new TimestampLtzAccessor();
                        break;
                    default:
                        throw context.createException(6024);
                }
                // These fields must be set before init, because the init overrides read
                // definition, connection and charConverter.
                accessor.definition = column;
                accessor.connection = connection;
                accessor.columnIndex = columnIndex;
                accessor.context = context;
                accessor.init(version);
                accessors[i] = accessor;
            }
        }
    }

    /**
     * An inner class, so every accessor reads rowData from the buffer that created it.
     */
    abstract class ColumnAccessor {

        protected int columnIndex;
        protected ColumnDescriptor definition;
        protected OracleImplConnection connection;
        protected ConversionContext context;

        abstract int readValue(byte[] buffer, int offset)
                throws com.obvivio.oracleutil.NetException, java.sql.SQLException;

        boolean isNull()
                throws java.sql.SQLException {
            return rowData.isNull(columnIndex);
        }

        /**
         * By default the value is encoded into the connection's scratch buffer of 4000 bytes and
         * then written to the sink at offset.
         */
        int transferTo(com.obvivio.oracleutil.ByteSink target, int offset)
                throws com.obvivio.oracleutil.NetException, java.sql.SQLException {
            byte[] buffer = connection.getByteBuffer(4000);
            int len = readValue(buffer, 0);
            target.write(offset, buffer, 0, len);

            return len;
        }

        void init(int version) {
        }

    }

    private class LobStreamAccessor extends ColumnAccessor {

        /**
         * Values of this kind go only through transferTo; readValue throws for them.
         */
        final int chunkSize = 65536;

        @Override
        final int readValue(byte[] buffer, int offset)
                throws java.sql.SQLException {
            throw context.createException(6024);
        }

        @Override
        final int transferTo(com.obvivio.oracleutil.ByteSink target, int offset)
                throws com.obvivio.oracleutil.NetException, java.sql.SQLException {
            int length = 0;
            int count = 0;
            byte[] buffer;
            buffer = connection.getByteBuffer(chunkSize);
            try {
                // Reads 65536-byte pieces at a growing position until a short read. Example:
                // 150000 bytes take reads of 65536, 65536 and 18928. An exact multiple ends on a
                // read of 0.
                do {
                    count = (int) rowData.getBytes(
                            columnIndex, length, buffer, 0, chunkSize);
                    if (count != 0) {
                        target.write(offset + length, buffer, 0, count);
                        length += count;
                    }
                } while (count == chunkSize);
            } catch (Exception e) {
                throw context.createException(e);
            }

            return length;
        }
    }

    private class RawAccessor extends ColumnAccessor {

        final int readValue(byte[] buffer, int offset)
                throws com.obvivio.oracleutil.NetException, java.sql.SQLException {
            // Get the value from the row data accessor
            int len = 0;
            // Reads at most maxLength bytes, starting at position 0.
            len = (int) rowData.getBytes(columnIndex, 0L, buffer,
                    offset, definition.maxLength);
            return len;
        }
    }

    private class TimestampLtzAccessor extends ColumnAccessor {

        final int readValue(byte[] buffer, int offset)
                throws com.obvivio.oracleutil.NetException, java.sql.SQLException {
            com.obvivio.jdbc.oraclebase.DateTimeValue value = rowData.getTimestamp(
                    columnIndex);
            // The value is shifted to server time before the date and the nanoseconds are encoded.
            com.obvivio.jdbc.oraclebase.DateTimeValue serverTime = connection.convertToServerTime(value);
            int len = DatumEncoder.encode(
                    serverTime, buffer, offset);
            len += DatumEncoder.encode(serverTime.getNanos(), buffer, offset + len);
            return len;
        }
    }

    private class TimestampTzAccessor extends ColumnAccessor {

        final int readValue(byte[] buffer, int offset)
                throws com.obvivio.oracleutil.NetException, java.sql.SQLException {
            int len = 0;
            com.obvivio.jdbc.oraclebase.DateTimeValue value = rowData.getTimestamp(
                    columnIndex);
            com.obvivio.jdbc.oraclebase.DateTimeValue serverTime = connection.convertToServerTime(value);
            len = DatumEncoder.encode(serverTime, buffer, offset);
            len += DatumEncoder.encode(serverTime.getNanos(), buffer, offset
                    + len);
            // Appends the session time zone as two bytes: 20 plus the hours and 60 plus the
            // minutes. Example: hours 5 and minutes 30 give 25 and 90.
            buffer[offset + len++] = (byte) (20 + connection.getSessionTzHour());
            buffer[offset + len++] = (byte) (60 + connection.getSessionTzMinute());
            return len;
        }
    }

    private class TimestampTzTextAccessor extends ColumnAccessor {

        final int readValue(byte[] buffer, int offset)
                throws com.obvivio.oracleutil.NetException, java.sql.SQLException {
            String value = rowData.getString(columnIndex);
            int[] zone = new int[2];
            // parseTimestamp fills zone with the hour and minute, which are stored with the same
            // 20 and 60 offsets as in TimestampTzAccessor.
            com.obvivio.jdbc.oraclebase.DateTimeValue timestamp = connection.parseTimestamp(value, zone);
            int len = DatumEncoder.encode(timestamp, buffer, offset);
            len += DatumEncoder.encode(timestamp.getNanos(), buffer, offset + len);
            buffer[offset + len++] = (byte) (20 + zone[0]);
            buffer[offset + len++] = (byte) (60 + zone[1]);
            return len;
        }
    }

    private class TimestampAccessor extends ColumnAccessor {

        final int readValue(byte[] buffer, int offset)
                throws com.obvivio.oracleutil.NetException, java.sql.SQLException {
            int len = 0;
            com.obvivio.jdbc.oraclebase.DateTimeValue value = rowData.getTimestamp(
                    columnIndex);
            len += DatumEncoder.encode(value, buffer, offset);
            len += DatumEncoder.encode(value.getNanos(), buffer, offset + len);
            return len;

        }
    }

    private class DateAccessor extends ColumnAccessor {

        final int readValue(byte[] buffer, int offset)
                throws com.obvivio.oracleutil.NetException, java.sql.SQLException {
            int len = 0;
            com.obvivio.jdbc.oraclebase.DateTimeValue value = rowData.getTimestamp(
                    columnIndex);
            // Only the date part is encoded; no nanoseconds follow.
            len += DatumEncoder.encode(value, buffer, offset);
            return len;

        }
    }

    private class DoubleAccessor extends ColumnAccessor {

        final int readValue(byte[] buffer, int offset)
                throws com.obvivio.oracleutil.NetException, java.sql.SQLException {
            int len = 0;
            len += DatumEncoder.encode(rowData.getDouble(columnIndex), buffer, offset);
            return len;

        }
    }

    private class FloatAccessor extends ColumnAccessor {

        final int readValue(byte[] buffer, int offset)
                throws com.obvivio.oracleutil.NetException, java.sql.SQLException {
            int len = 0;
            len += DatumEncoder.encode(rowData.getFloat(columnIndex), buffer, offset);
            return len;

        }
    }

    private class BooleanAccessor extends ColumnAccessor {

        final int readValue(byte[] buffer, int offset)
                throws com.obvivio.oracleutil.NetException, java.sql.SQLException {
            int len = 0;
            len = NumberEncoder.encode(buffer, offset, rowData.getBoolean(columnIndex));
            return len;
        }
    }

    private class NumberAccessor extends ColumnAccessor {

        final int readValue(byte[] buffer, int offset)
                throws com.obvivio.oracleutil.NetException, java.sql.SQLException {
            // The number is read as a String and encoded by NumberEncoder, which also receives
            // connection and context.
            String value = rowData.getString(columnIndex);
            return NumberEncoder.encode(buffer, offset, value, connection, context);
        }
    }

    private class ClobAccessor extends CharBufferAccessor {

        com.obvivio.oracleutil.CharacterConverter converter;
        int charSize;
        final int chunkSize = 65536;

        @Override
        final void init(int version) {
            this.converter = definition.charConverter;
            // typeCode 112 on a connection with charWidth over 1 and formOfUse other than 2
            // switches to a Unicode converter. It uses UCS-2 below version 300 when the connection
            // lacks UTF-16 NCHAR support, and UTF-16 otherwise.
            if (definition.typeCode == 112
                    && connection.charWidth > 1
                    && definition.formOfUse != 2) {

                converter = new com.obvivio.oracleutil.UnicodeConverter();

                if (version < 300 && !connection.supportsUtf16Nchar()) {
                    ((com.obvivio.oracleutil.UnicodeConverter) converter).useUcs2();
                } else {
                    ((com.obvivio.oracleutil.UnicodeConverter) converter).useUtf16();
                }
            }
            // charSize comes from the converter the values are encoded with; it sizes transferTo's buffer.
            charSize = converter.getMaxBytesPerChar();
        }

        final int readValue(byte[] buffer, int offset)
                throws java.sql.SQLException {
            throw context.createException(6024);
        }

        final int transferTo(com.obvivio.oracleutil.ByteSink target, int offset)
                throws com.obvivio.oracleutil.NetException, java.sql.SQLException {
            int len = 0;
            // Pre-encoded source bytes are copied in 65536-byte pieces, just as LobStreamAccessor
            // does.
            if (rowData.isEncoded(columnIndex)) {
                int totalBytes = 0;
                byte[] buffer;
                int count = 0;
                buffer = connection.getByteBuffer(chunkSize);
                try {
                    do {
                        count = (int) rowData.getEncodedBytes(
                                columnIndex, totalBytes, buffer, 0, chunkSize);
                        if (count != 0) {
                            target.write(offset + totalBytes, buffer, 0, count);
                            totalBytes += count;
                        }
                    } while (count == chunkSize);

                    len = totalBytes;
                } catch (Exception e) {
                    throw context.createException(e);
                }
            } else {
                int total = 0;
                byte[] buffer;
                char[] cbuf = connection.getCharBuffer(65536);
                // The byte buffer is cbuf.length times charSize, so one read's encoding always
                // fits; for example, 65536 chars with charSize 2 need 131072 bytes.
                buffer = connection.getByteBuffer(cbuf.length * charSize);
                int bytes = 0;
                Reader reader = rowData.getCharacterStream(columnIndex);
                try {
                    int n = reader.read(cbuf);
                    // The loop stops when read returns 0 or -1.
                    while (n > 0) {
                        bytes = converter.encode(cbuf, 0, n, buffer, 0);
                        target.write(offset + total, buffer, 0, bytes);
                        total += bytes;
                        n = reader.read(cbuf);
                    }
                    len = total;
                } catch (Exception e) {
                    throw context.createException(e);
                }
            }
            return len;
        }

    }

    private class BinaryVarcharAccessor extends CharBufferAccessor {

        @Override
        final int readValue(byte[] buffer, int offset)
                throws com.obvivio.oracleutil.NetException, java.sql.SQLException {
            // Pre-encoded bytes are copied directly, up to maxLength bytes. Otherwise up to
            // maxLength chars are read into charBuffer, clamped, and then encoded.
            if (rowData.isEncoded(columnIndex)) {
                return (int) rowData.getEncodedBytes(columnIndex, 0L, buffer,
                        offset, definition.maxLength);
            } else {
                int length = 0;
                length = (int) rowData.getChars(columnIndex, 0L,
                        charBuffer, 0, maxLength);

                if (length > maxLength) {
                    length = maxLength;
                }
                return definition.charConverter.encode(charBuffer, 0,
                        length, buffer, offset);
            }
        }
    }

    private class FixedCharAccessor extends CharBufferAccessor {

        @Override
        final int readValue(byte[] buffer, int offset)
                throws com.obvivio.oracleutil.NetException, java.sql.SQLException {
            long amount = 0;
            long counter = 0;

            if (rowData.isEncoded(columnIndex)) {
                amount = rowData.getEncodedBytes(columnIndex, 0L, buffer,
                        offset, definition.maxLength);
                // Short values are padded with the byte ' ' up to maxLength, so this path always
                // reports maxLength bytes. Example: 4 bytes with maxLength 10 get 6 spaces.
                if (amount != maxLength) {
                    if (amount > maxLength) {
                        amount = maxLength;
                    } else {
                        counter = amount;
                        while (counter < maxLength) {
                            buffer[offset + (int) counter] = ' ';
                            counter++;
                        }
                    }
                }
                // If the string we got from the DB is longer
                // than the description, truncate it.
                return maxLength;
            } else {
                amount = rowData.getChars(columnIndex, 0L, charBuffer
                        , 0, maxLength);
                // Here the padding is done in chars before encoding, so the encoded length can
                // differ from maxLength.
                if (amount != maxLength) {
                    if (amount > maxLength) {
                        amount = maxLength;
                    } else {
                        counter = amount;
                        while (counter < maxLength) {
                            charBuffer[(int) counter] = ' ';
                            counter++;
                        }
                    }
                }
                // If the string we got from the DB is longer
                // than the description, truncate it.
                return definition.charConverter.encode(charBuffer, 0,
                        maxLength, buffer, offset);
            }
        }
    }

    private class VarcharAccessor extends ByteBufferAccessor {

        @Override
        final int readValue(byte[] buffer, int offset)
                throws com.obvivio.oracleutil.NetException, java.sql.SQLException {
            // Get the value from the row data accessor
            String value = rowData.getString(columnIndex);
            // The value is cut to maxLength characters before it is encoded.
            int len = value.length();
            if (value.length() > maxLength) {
                len = maxLength;
            }
            return definition.charConverter.encode(value.substring(0, len), buffer, offset);
        }
    }

    private class CharAccessor extends ByteBufferAccessor {

        @Override
        final int readValue(byte[] buffer, int offset)
                throws com.obvivio.oracleutil.NetException, java.sql.SQLException {
            // Get the value
            String value = rowData.getString(columnIndex);
            int len = value.length();
            int startBytes = 0;

            // How many bytes did it all take
            startBytes = definition.charConverter.encode(value, buffer, offset);

            // How many spaces must be added to pad it out
            len = spaceBytes.length
                    * Math.min(definition.charLength - len,
                            (maxLength - startBytes) / spaceBytes.length);

            // Add the spaces
            for (int i = 0; i < len; i++) {
                buffer[offset + startBytes + i] = spaceBytes[i
                        % spaceBytes.length];
            }
            return startBytes + len;
        }
    }

    /**
     * Always reports null, so fill writes no bytes for the column and stores -1.
     */
    private class NullAccessor extends ColumnAccessor {

        final int readValue(byte[] buffer, int offset)
                throws com.obvivio.oracleutil.NetException, java.sql.SQLException {
            return 0;
        }

        final boolean isNull()
                throws java.sql.SQLException {
            return true;
        }
    }

    private abstract class ByteBufferAccessor extends ColumnAccessor {

        protected int maxLength;
        protected byte[] spaceBytes;

        /**
         * Caches maxLength and the converter's encoding of a space. If that encoding throws, a
         * single ' ' byte is used instead.
         */
        final void init(int version) {
            this.maxLength = definition.maxLength;
            try {
                this.spaceBytes = definition.charConverter.encode(" ");
            } catch (com.obvivio.oracleutil.NetException ignore) {
                this.spaceBytes = new byte[]{' '};
            }
        }

    }

    private abstract class CharBufferAccessor extends ColumnAccessor {

        protected int maxLength;
        char[] charBuffer;

        /**
         * charBuffer holds maxLength chars and is reused for every row. ClobAccessor overrides
         * init without calling this, so its maxLength and charBuffer stay unset, and it uses
         * neither.
         */
        void init(int version) {
            this.maxLength = definition.maxLength;
            this.charBuffer = new char[maxLength];
        }
    }
}
