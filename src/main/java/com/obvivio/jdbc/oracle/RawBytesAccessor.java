/*
 * Reads raw column bytes from the packet stream into a reusable buffer and turns them into a
 * LobLocator when they are written out. Every stream read sets data, length and isNull and clears
 * the locator, while readFrom with ColumnMeta builds a locator directly from metadata. writeTo
 * writes the null flag and then the locator, calling initLocator when none exists.
 */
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
 * Holds a raw column value in a buffer of the connection's column buffer size. The locator is
 * built lazily from the bytes and dropped on every new read.
 */
public abstract class RawBytesAccessor extends RawColumnData
  implements FetchTarget
{
  private static String footprint =  "$Revision: #2 $";
  NetOperation consumer;
  LobLocator locator;
  boolean decoderFlag;
  
  public RawBytesAccessor(RawBytesAccessor source)
  {
    // Copies the first length bytes and the null flag into a buffer of the same capacity; the
    // locator and decoder flag are not copied.
    super(source.connection, source.typeCode, source.data.length);
    this.length = source.length;
    if (this.length > 0)
      System.arraycopy(source.data, 0, this.data, 0, source.length);
    this.isNull = source.isNull;
  }
  
  public RawBytesAccessor(int typeCode, OracleImplConnection conn, ColumnDescriptor descriptor)
  {
    super(conn.connection, typeCode, conn.initialColumnBufferSize);
  }
  
  public void setDecoderFlag(boolean flag)
  {
    this.decoderFlag = flag;
  }
  
  public void setTarget(NetOperation operation)
  {
    this.consumer = operation;
  }
  
  public void readValue(PacketReader reader)
    throws NetException, SQLException
  {
    // A length of 0 or less means null and no bytes are read; a positive length first grows the
    // buffer to fit.
    this.length = reader.readB4();
    if (this.length > 0) {
      ensureCapacity(this.length);
      reader.readChunkedBytesAt(this.data, 0, this.data.length);
    }
    this.consumer.execute(reader);
    this.isNull = (this.length <= 0);
    this.locator = null;
  }
  
  public void readNext(PacketReader reader)
    throws NetException, SQLException
  {
    readValue(reader);
  }
  
  public void readFrom(NetStream stream, int length)
    throws NetException, SQLException
  {
    stream.readBytes(this.data, 0, length);
    // The caller supplies the length, and a length of 0 or less marks the value null.
    this.length = length;
    this.isNull = (this.length <= 0);
    this.locator = null;
  }
  
  public void skipValue(BufferedPacketReader reader)
    throws NetException, SQLException
  {
    // Only a positive length is followed by data to skip; the consumer runs in both cases.
    if (reader.readB4() > 0)
      reader.skipSB4();
    this.consumer.execute(reader);
  }
  
  public void reset()
  {
  }
  
  @Override
  public void readFrom(ColumnMeta meta)
    throws SQLException
  {
    this.isNull = meta.readBoolean();
    // When the metadata says null, no locator is built and the current one is kept.
    if (!this.isNull)
    {
      this.locator = new LobLocator(this.connection.implConnection);
      this.locator.readFrom(meta);
    }
  }
  
  @Override
  public void writeTo(PacketWriter writer)
    throws SQLException
  {
    writer.writeBoolean(this.isNull);
    if (!this.isNull)
    {
      // Builds the locator from the current bytes when no readFrom left one.
      if (this.locator == null)
        initLocator();
      this.locator.writeTo(writer);
    }
  }
  
  public void initLocator()
  {
    if (this.locator == null)
      this.locator = new LobLocator(this.data, this.length, this.typeCode == 171, this.decoderFlag, this.connection.implConnection);
  }
  
  public byte[] getBytes()
  {
    // Returns the internal buffer, which can be longer than the value; only the first getLength()
    // bytes belong to it.
    return this.data;
  }
  
  public int getLength()
  {
    return this.length;
  }
}
