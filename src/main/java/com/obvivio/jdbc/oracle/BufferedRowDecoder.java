package com.obvivio.jdbc.oracle;

import com.obvivio.jdbc.oraclebase.ConversionContext;
import com.obvivio.jdbc.oraclebase.BulkLoadRows;
import com.obvivio.oracleutil.ChunkBuffer;
import com.obvivio.oracleutil.NetException;

import java.sql.SQLException;

/**
 * Row buffer that keeps column bytes in a ChunkBuffer, capped at bufferLimit bytes. A bufferSizeKb
 * of 64 gives a limit of 64 << 10 = 65536 bytes.
 */
class BufferedRowDecoder extends RowBuffer {
  private ChunkBuffer buffer;
  private int bufferLimit;

  BufferedRowDecoder(OracleImplConnection conn, ColumnDescriptor[] columns, ConversionContext context, BulkLoadRows stringAccessor, int[] columnNoMapping, int maxFieldSize, int blockingFactor) throws SQLException {
    super(conn, columns, context, stringAccessor, columnNoMapping, maxFieldSize, blockingFactor);
    this.rowType = 12;
    this.buffer = new ChunkBuffer();
    // connection setting is in kilobytes
    this.bufferLimit = conn.bufferSizeKb << 10;
  }

  @Override
  public void fill() throws SQLException {
    // Once the row index reaches capacity, init is called with the byte limit before the next row
    // is written into lengths.
    if (this.currentRow == this.capacity) {
      init(this.bufferLimit);
    }
    // Columns are appended after totalBytes. Starting at 100 with lengths 5, null and 3, the bytes
    // land at 100 and 105, and totalBytes becomes 108.
    int iColPosition = this.totalBytes;
    try {
      for (int i = 0; i < this.accessors.length; i++) {
        RowBuffer.ColumnAccessor column = this.accessors[i];
        if (column.isNull()) {
          // -1 marks a null column. It takes no bytes, so the position does not move.
          this.lengths[i][this.currentRow] = -1;
        } else {
          int len = column.transferTo(this.buffer, iColPosition);
          this.lengths[i][this.currentRow] = len;
          iColPosition += len;
        }
      }
    } catch (NetException ex) {
      throw this.context.createException(ex);
    }
    // totalBytes moves only after every column is written. If a NetException is thrown, it stays
    // at the start of the row.
    this.totalBytes = iColPosition;
  }

  @Override
  public boolean hasSpace() {
    // Only the row's start is checked against the limit, so a row that starts below it can end
    // past it.
    return this.totalBytes < this.bufferLimit;
  }

  @Override
  public void endRow() throws NetException {
    int[] pos = new int[1];
    int[] numChunk = new int[1];
    byte[] flags = new byte[1];

    pos[0] = 0;
    numChunk[0] = 1;

    int splitPos = findSplitPoint(this.currentRow);
    // Integer.MAX_VALUE from findSplitPoint means the row is not split, and the base class ends
    // it.
    if (splitPos == Integer.MAX_VALUE) {
      super.endRow();
    } else {
      int len = getLength(this.currentRow, 0);
      int posOut = writeColumns(null, this.currentRow, 1, splitPos, len, pos, numChunk);
      int posIn = splitPos;
      // Chunks keep being written while countChunk sets flags to 3. numChunk starts at 1 for the
      // part before splitPos.
      do {
        len = countChunk(this.currentRow, posIn, posOut, flags);
        numChunk[0] += 1;
        posOut = writeColumns(null, this.currentRow, posIn, len, posOut, pos, numChunk);
        posIn += len - 1;
      } while (flags[0] == 3);
      // A split row records its chunk count as its length and 9 as its type.
      this.totalLength += numChunk[0];
      this.rowLengths[this.currentRow] = numChunk[0];
      this.rowTypes[this.currentRow] = 9;

      this.currentRow += 1;
    }
  }

  @Override
  public void reset() throws NetException {
    super.reset();
    // Stored bytes are cleared together with the base state, so no bytes carry over into the next
    // batch.
    this.buffer.clear();
  }

  @Override
  public void copyTo(int toIdx, byte[] buffer, int offset, int len) throws NetException {
    this.buffer.read(toIdx, buffer, offset, len);
  }
}
