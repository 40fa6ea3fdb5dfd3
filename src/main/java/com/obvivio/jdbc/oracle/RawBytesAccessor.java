package com.obvivio.jdbc.oracle;

import com.obvivio.jdbc.oracle.net8.BufferedPacketReader;
import com.obvivio.jdbc.oracle.net8.NetStream;
import com.obvivio.jdbc.oracle.net8.PacketReader;
import com.obvivio.jdbc.oraclebase.ColumnDescriptor;
import com.obvivio.jdbc.oraclebase.ColumnMeta;
import com.obvivio.jdbc.oraclebase.PacketWriter;
import com.obvivio.jdbc.oraclebase.RawColumnData;
import com.obvivio.oracleutil.NetException;

import java.sql.SQLException;

/**
 * Holds a raw column value in a buffer of the connection's column buffer size. The decoder is
 * built lazily from the bytes and dropped on every new read.
 */
public abstract class RawBytesAccessor extends RawColumnData
  implements FetchTarget
{
  private static String footprint =  "$Revision: #2 $";
  NetOperation consumer;
  ColumnValue decoder;
  boolean decoderFlag;
  
  /**
   * Copies only the first length bytes into a buffer of the same capacity as the source's.
   */
  public RawBytesAccessor(RawBytesAccessor paramSource)
  {
    super(paramSource.connection, paramSource.typeCode, paramSource.data.length);
    this.length = paramSource.length;
    if (this.length > 0)
      System.arraycopy(paramSource.data, 0, this.data, 0, paramSource.length);
    this.isNull = paramSource.isNull;
  }
  
  public RawBytesAccessor(int paramTypeCode, OracleImplConnection paramConnection, ColumnDescriptor paramColumnInfo)
  {
    super(paramConnection.connection, paramTypeCode, paramConnection.initialColumnBufferSize);
  }
  
  public void setDecoderFlag(boolean paramFlag)
  {
    this.decoderFlag = paramFlag;
  }
  
  public void setTarget(NetOperation paramOperation)
  {
    this.consumer = paramOperation;
  }
  
  public void readValue(PacketReader paramPacketReader)
    throws NetException, SQLException
  {
    // The length read first decides nullness. Zero or negative marks the value null and leaves the
    // old bytes in the buffer.
    this.length = paramPacketReader.readB4();
    if (this.length > 0) {
      ensureCapacity(this.length);
      paramPacketReader.readChunkedBytesAt(this.data, 0, this.data.length);
    }
    // setTarget must have been called first; the consumer is used on every read and would be null
    // otherwise.
    this.consumer.execute(paramPacketReader);
    this.isNull = (this.length <= 0);
    this.decoder = null;
  }
  
  public void readNext(PacketReader paramPacketReader)
    throws NetException, SQLException
  {
    readValue(paramPacketReader);
  }
  
  public void readFrom(NetStream paramNetStream, int paramLength)
    throws NetException, SQLException
  {
    paramNetStream.readBytes(this.data, 0, paramLength);
    this.length = paramLength;
    this.isNull = (this.length <= 0);
    this.decoder = null;
  }
  
  public void writeValue(BufferedPacketReader paramBufferedPacketReader)
    throws NetException, SQLException
  {
    // The value is skipped only when its leading count is positive; the consumer is always called.
    if (paramBufferedPacketReader.readB4() > 0)
      paramBufferedPacketReader.skipSB4();
    this.consumer.execute(paramBufferedPacketReader);
  }
  
  public void reset()
  {
  }
  
  @Override
  public void readFrom(ColumnMeta paramColumnMeta)
    throws SQLException
  {
    this.isNull = paramColumnMeta.readBoolean();
    if (!this.isNull)
    {
      this.decoder = new ColumnValue(this.connection.implConnection);
      this.decoder.readFrom(paramColumnMeta);
    }
  }
  
  @Override
  public void writeTo(PacketWriter paramPacketWriter)
    throws SQLException
  {
    paramPacketWriter.writeBoolean(this.isNull);
    if (!this.isNull)
    {
      // Builds the decoder from the current bytes when no read or decodeFrom left one.
      if (this.decoder == null)
        initDecoder();
      this.decoder.writeTo(paramPacketWriter);
    }
  }
  
  public void initDecoder()
  {
    if (this.decoder == null)
      this.decoder = new ColumnValue(this.data, this.length, this.typeCode == 171, this.decoderFlag, this.connection.implConnection);
  }
  
  public byte[] getBytes()
  {
    return this.data;
  }
  
  public int getLength()
  {
    return this.length;
  }
}
