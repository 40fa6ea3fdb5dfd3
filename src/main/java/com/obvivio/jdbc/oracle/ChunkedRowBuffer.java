/*
 * Buffers bulk-load rows in a ChunkBuffer instead of a flat array. fill copies each column's bytes
 * in at the running totalBytes offset and records a length per column, and hasSpace compares that
 * offset with a byte limit taken from the connection. endRow either defers to RowBuffer or, when
 * findSplitPoint reports a split, writes the row as a series of chunks. copyTo reads back from the
 * same buffer, and reset empties it along with the inherited state.
 */
package com.obvivio.jdbc.oracle;

import com.obvivio.jdbc.oraclebase.ConversionContext;
import com.obvivio.jdbc.oraclebase.BulkLoadRows;
import com.obvivio.oracleutil.ChunkBuffer;
import com.obvivio.oracleutil.NetException;

import java.sql.SQLException;

class ChunkedRowBuffer extends RowBuffer {
  private ChunkBuffer buffer;
  private int bufferLimit;

  ChunkedRowBuffer(OracleImplConnection conn, ColumnDescriptor[] columns, ConversionContext context, BulkLoadRows rowData, int[] columnIndexes, int capacity, int version) throws SQLException {
    super(conn, columns, context, rowData, columnIndexes, capacity, version);
    this.rowType = 12;
    this.buffer = new ChunkBuffer();
    // connection setting is in kilobytes
    this.bufferLimit = conn.bufferSizeKb << 10;
  }

  @Override
  public void fill() throws SQLException {
    // init runs with the byte limit once currentRow has reached capacity, before any of this row's
    // columns are written.
    if (this.currentRow == this.capacity) {
      init(this.bufferLimit);
    }
    // Columns are appended after the bytes already held: starting at 100 with column lengths 4 and
    // 6, the next row starts at 110.
    int position = this.totalBytes;
    try {
      for (int i = 0; i < this.accessors.length; i++) {
        RowBuffer.ColumnAccessor column = this.accessors[i];
        if (column.isNull()) {
          // A null column writes no bytes and leaves position where it was.
          this.lengths[i][this.currentRow] = -1;
        } else {
          int len = column.transferTo(this.buffer, position);
          this.lengths[i][this.currentRow] = len;
          position += len;
        }
      }
    } catch (NetException ex) {
      throw this.context.createException(ex);
    }
    // totalBytes moves only after every column has been written, so an exception leaves it at the
    // previous row's end.
    this.totalBytes = position;
  }

  @Override
  public boolean hasSpace() {
    // With bufferSizeKb 64 the limit is 65536; nothing in fill checks it, so the last row can
    // carry totalBytes past the limit.
    return this.totalBytes < this.bufferLimit;
  }

  @Override
  public void endRow() throws NetException {
    int[] offset = new int[1];
    int[] rowLength = new int[1];
    byte[] marker = new byte[1];

    offset[0] = 0;
    rowLength[0] = 1;

    // Integer.MAX_VALUE from findSplitPoint means no split, so the inherited row end is used
    // unchanged.
    int splitPos = findSplitPoint(this.currentRow);
    if (splitPos == Integer.MAX_VALUE) {
      super.endRow();
    } else {
      int len = getLength(this.currentRow, 0);
      int remainder = writeColumns(null, this.currentRow, 1, splitPos, len, offset, rowLength);
      int column = splitPos;
      // Chunks keep being written while countChunk sets marker to 3. rowLength starts at 1 for the
      // row type byte, and each chunk after the first adds its marker byte.
      do {
        len = countChunk(this.currentRow, column, remainder, marker);
        rowLength[0] += 1;
        remainder = writeColumns(null, this.currentRow, column, len, remainder, offset, rowLength);
        column += len - 1;
      } while (marker[0] == 3);
      // A split row records its length in bytes and 9 as its type.
      this.totalLength += rowLength[0];
      this.rowLengths[this.currentRow] = rowLength[0];
      this.rowTypes[this.currentRow] = 9;

      // super.endRow is not called on this branch, so the row counter is advanced here.
      this.currentRow += 1;
    }
  }

  @Override
  public void reset() throws NetException {
    super.reset();
    // The chunk buffer is emptied after the inherited reset so that old bytes are not read back by
    // copyTo.
    this.buffer.clear();
  }

  @Override
  public void copyTo(int offset, byte[] target, int targetOffset, int len) throws NetException {
    this.buffer.read(offset, target, targetOffset, len);
  }
}
