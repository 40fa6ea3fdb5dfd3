/*
 * Holds a column value of type code 155 as raw bytes and produces Java values by decoding them to
 * text with charConverter and parsing that text. readValue, readNext and readFrom(NetStream) load
 * new bytes, set isNull from the length and clear the cache; readValue, readNext and skipValue
 * also run the NetOperation given to setTarget. The numeric, date and boolean getters call
 * getString(-1), whose full decode is cached, and turn parse failures into error 6024. writeTo and
 * readFrom(ColumnMeta) pass a flag saying whether the converter is the connection's charset.
 */
package com.obvivio.jdbc.oracle;

import com.obvivio.jdbc.oracle.net8.BufferedPacketReader;
import com.obvivio.jdbc.oracle.net8.NetStream;
import com.obvivio.jdbc.oracle.net8.PacketReader;
import com.obvivio.jdbc.oraclebase.BaseConnection;
import com.obvivio.jdbc.oraclebase.ColumnDescriptor;
import com.obvivio.jdbc.oraclebase.ColumnMeta;
import com.obvivio.jdbc.oraclebase.DataValue;
import com.obvivio.jdbc.oraclebase.ConversionContext;
import com.obvivio.jdbc.oraclebase.OracleDatum;
import com.obvivio.jdbc.oraclebase.PacketWriter;
import com.obvivio.jdbc.oraclebase.RawColumnData;
import com.obvivio.oracleutil.CharacterConverter;
import com.obvivio.oracleutil.NetException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;

/**
 * Raw column value whose text is decoded through charConverter. The last conversion is cached:
 * cacheType -1 means nothing is cached, 10 a String, 8 a BigDecimal.
 */
public class RawColumnValue extends RawColumnData implements FetchTarget {
  private static String footprint = "$Revision: #1 $";

  /**
   * Decoder for data; readFrom(ColumnMeta) picks one from the flag only when none was set at
   * construction.
   */
  CharacterConverter charConverter;

  /**
   * Run after each readValue, readNext and skipValue; only setTarget assigns it.
   */
  NetOperation handler;
  /**
   * One-slot holder that lets readNext pass data to the reader and take back whatever array the
   * reader leaves in the slot.
   */
  byte[][] outBuffer = new byte[1][];

  /**
   * Only the first length bytes are copied, into an array of the same capacity. Neither the cache
   * nor the handler is copied, so setTarget is needed before the copy can read.
   */
  public RawColumnValue(RawColumnValue src) {
    super(src.connection, src.typeCode, src.data.length);
    this.length = src.length;
    // A null value can carry a negative length, and this check keeps such a length away from
    // arraycopy.
    if (this.length > 0) {
      System.arraycopy(src.data, 0, this.data, 0, src.length);
    }
    this.isNull = src.isNull;
    this.charConverter = src.charConverter;
  }

  public RawColumnValue(OracleImplConnection conn, ColumnDescriptor column, int size) {
    super(conn.connection, 155, size);
    this.charConverter = column.getConverter(null);
  }

  public RawColumnValue(OracleImplConnection conn, ColumnDescriptor column) {
    super(conn.connection, 155, column.getMaxLength());
    this.charConverter = column.getConverter(null);
  }

  @Override
  public void writeTo(PacketWriter out) throws SQLException {
    super.writeTo(out);
    // True only when charConverter is the same object as the connection's charset;
    // readFrom(ColumnMeta) reads the flag back to choose between charset and charSet.
    boolean useBinaryCharset = this.charConverter == this.connection.implConnection.charset;

    out.writeBoolean(useBinaryCharset);
  }

  @Override
  public void readFrom(ColumnMeta meta) throws SQLException {
    // The cache is cleared before the inherited read so that no conversion of the old bytes
    // survives.
    this.cached = null;
    this.cacheType = -1;

    super.readFrom(meta);
    boolean useBinaryCharset = meta.readBoolean();
    if (this.charConverter == null) {
      this.charConverter = useBinaryCharset ? this.connection.implConnection
          .charset : this.connection.implConnection.charSet;
    }
  }

  public void setTarget(NetOperation op) {
    this.handler = op;
  }

  public void readValue(PacketReader in) throws NetException, SQLException {
    // At most data.length bytes go into the existing array; a negative result marks a null value.
    this.length = in.readChunkedBytesAt(this.data, 0, this.data.length);
    // handler must have been set through setTarget, otherwise this throws NullPointerException.
    this.handler.execute(in);
    this.isNull = this.length < 0;

    this.cached = null;
    this.cacheType = -1;
  }

  public void readNext(PacketReader in) throws NetException, SQLException {
    this.outBuffer[0] = this.data;
    // The array is passed in and read back through outBuffer, so data holds whatever array the
    // reader leaves in the slot.
    this.length = in.readChunkedBytes(this.outBuffer);
    this.data = this.outBuffer[0];
    this.handler.execute(in);
    this.isNull = this.length < 0;

    this.cached = null;
    this.cacheType = -1;
  }

  public void readFrom(NetStream in, int cb) throws NetException, SQLException {
    in.readBytes(this.data, 0, cb);
    this.length = cb;
    // Here a zero length also counts as null, whereas readValue and readNext treat only negative
    // lengths as null.
    this.isNull = this.length <= 0;
    this.cached = null;
    this.cacheType = -1;
  }

  public void skipValue(BufferedPacketReader in) throws NetException, SQLException {
    // Skipping leaves data, length and the cache as they were; only the stream and the handler are
    // touched.
    in.skipLengthBytes();
    this.handler.execute(in);
  }

  public void reset() {
  }

  @Override
  public void copyFrom(DataValue src) throws SQLException {
    super.copyFrom(src);
    // The converter is taken only from a source whose type is 155; for other types only the
    // inherited copy happens.
    if (src.getType() == 155) {
      this.charConverter = ((RawColumnValue) src).charConverter;
    }
  }

  @Override
  public DataValue duplicate() throws SQLException {
    return new RawColumnValue(this);
  }

  @Override
  public String getString(int maxLength, ConversionContext context) throws SQLException {
    int iMaxCharLen;
    if (this.isNull) return null;

    iMaxCharLen = maxLength & 0x7FFFFFFF;
    // Only an unlimited request, such as -1, stores its decode in the cache; a limited one reuses
    // a cached String but never stores one.
    if (iMaxCharLen == Integer.MAX_VALUE) {
      String s;
      if (this.cacheType == TYPE_STRING) return (String) this.cached;
      try {
        s = this.charConverter.decode(this.data, 0, this.length);
      } catch (NetException ex) {
        throw context.createException(ex);
      }
      this.cached = s;
      this.cacheType = TYPE_STRING;
      return s;
    }

    try {
      String s;
      if (this.cacheType == TYPE_STRING) {
        s = (String) this.cached;
      } else
        s = this.charConverter.decode(this.data, 0, this.length);
      // With maxLength 5 and decoded text "abcdefgh", "abcde" is returned and a cached string
      // stays whole.
      if (iMaxCharLen < s.length()) {
        s = s.substring(0, iMaxCharLen);
      }
      return s;
    } catch (NetException ex) {
      throw context.createException(ex);
    }
  }

  @Override
  public BigDecimal getBigDecimal(ConversionContext context) throws SQLException {
    if (this.isNull) return null;
    // Caching a BigDecimal replaces any cached String, so a following getString decodes the bytes
    // again.
    if (this.cacheType == TYPE_BIGDECIMAL) return (BigDecimal) this.cached;
    try {
      // Trimming lets padded text such as " 12.5 " parse.
      String s = getString(-1, context).trim();
      BigDecimal dec = new BigDecimal(s);
      this.cached = dec;
      this.cacheType = TYPE_BIGDECIMAL;
      return dec;
    } catch (Exception ex) {
      if (ex instanceof SQLException) throw (SQLException) ex;
    }
    // Reached only when a parse error that is not an SQLException was caught; SQLExceptions from
    // getString pass through as they are.
    throw context.createException(6024);
  }

  @Override
  public boolean getBoolean(ConversionContext context) throws SQLException {
    if (this.isNull) return false;
    String s = getString(-1, context).trim();
    // Only true, t and 1 count as true, and false, f and 0 as false, in any case; any other text
    // raises 6024.
    if ((s.equalsIgnoreCase("true")) || (s.equalsIgnoreCase("t")) || (s.equalsIgnoreCase("1"))) {
      return true;
    }
    if ((s.equalsIgnoreCase("false")) || (s.equalsIgnoreCase("f")) || (s.equalsIgnoreCase("0")))
      return false;
    throw context.createException(6024);
  }

  @Override
  public byte getByte(ConversionContext context) throws SQLException {
    if (this.isNull) return 0;
    try {
      return Byte.parseByte(getString(-1, context).trim());
    } catch (Exception ex) {
      if (ex instanceof SQLException) throw (SQLException) ex;
    }
    throw context.createException(6024);
  }

  @Override
  public byte[] getBytes(int maxLength, CharacterConverter conv, ConversionContext context)
      throws SQLException {
    if (this.isNull) return null;

    String s = getString(-1, context);
    byte[] data = encodeString(s, null, context);
    // -1 means no limit; with maxLength 3 and 5 encoded bytes, the first 3 are returned.
    if ((maxLength != -1) && (data.length > maxLength)) {
      byte[] truncated = new byte[maxLength];
      System.arraycopy(data, 0, truncated, 0, maxLength);
      return truncated;
    }
    return data;
  }

  @Override
  public short getShort(ConversionContext context) throws SQLException {
    if (this.isNull) return 0;
    try {
      return Short.parseShort(getString(-1, context).trim());
    } catch (Exception ex) {
      if (ex instanceof SQLException) throw (SQLException) ex;
    }
    throw context.createException(6024);
  }

  @Override
  public int getInt(ConversionContext context) throws SQLException {
    if (this.isNull) return 0;
    try {
      return Integer.parseInt(getString(-1, context).trim());
    } catch (Exception ex) {
      if (ex instanceof SQLException) throw (SQLException) ex;
    }
    throw context.createException(6024);
  }

  @Override
  public long getLong(ConversionContext context) throws SQLException {
    if (this.isNull) return 0L;
    try {
      return parseLong(getString(-1, context).trim());
    } catch (Exception ex) {
      if (ex instanceof SQLException) throw (SQLException) ex;
    }
    throw context.createException(6024);
  }

  @Override
  public float getFloat(ConversionContext context) throws SQLException {
    if (this.isNull) return 0.0F;
    try {
      return Float.valueOf(getString(-1, context).trim()).floatValue();
    } catch (Exception ex) {
      if (ex instanceof SQLException) throw (SQLException) ex;
    }
    throw context.createException(6024);
  }

  @Override
  public double getDouble(ConversionContext context) throws SQLException {
    if (this.isNull) return 0.0D;
    try {
      // Unlike the other parsers, the text reaches parseDouble without trimming.
      return parseDouble(getString(-1, context));
    } catch (Exception ex) {
      if (ex instanceof SQLException) throw (SQLException) ex;
    }
    throw context.createException(6024);
  }

  @Override
  public Date getDate(int maxLength, ConversionContext context) throws SQLException {
    if (this.isNull) return null;
    try {
      // Date.valueOf accepts only the yyyy-[m]m-[d]d form, so other date text raises 6024.
      return Date.valueOf(getString(-1, context).trim());
    } catch (Exception ex) {
      if (ex instanceof SQLException) throw (SQLException) ex;
    }
    throw context.createException(6024);
  }

  @Override
  public Time getTime(int maxLength, ConversionContext context) throws SQLException {
    if (this.isNull) return null;
    try {
      // Time.valueOf accepts only hh:mm:ss, so other time text raises 6024.
      return Time.valueOf(getString(-1, context).trim());
    } catch (Exception ex) {
      if (ex instanceof SQLException) throw (SQLException) ex;
    }
    throw context.createException(6024);
  }

  @Override
  public OracleDatum getDatum(int maxLength, ConversionContext context) throws SQLException {
    if (this.isNull) return null;
    String s = getString(-1, context);
    // Any maxLength but -9999 builds the datum with the connection and untrimmed text; -9999 trims
    // the text and maps a failure to 6024.
    if (maxLength != -9999) {
      return OracleDatum.fromString(s, this.connection);
    }
    try {
      return OracleDatum.fromString(s.trim());
    } catch (Exception ex) {
      if (ex instanceof SQLException) throw (SQLException) ex;
    }
    throw context.createException(6024);
  }

  @Override
  public InputStream getAsciiStream(
    int maxLength, BaseConnection conn, ConversionContext context, boolean crlfConversion)
    throws SQLException {
    if (this.isNull) return null;
    try {
      // The stream covers only the first length bytes of data; the converter decodes them as the
      // stream is read.
      ByteArrayInputStream in = new ByteArrayInputStream(this.data, 0, this.length);
      return this.charConverter.toAsciiStream(in);
    } catch (NetException ex) {
      throw context.createException(6024);
    }
  }

  @Override
  public Reader getCharacterStream(int maxLength, BaseConnection conn, ConversionContext context,
    boolean crlfConversion)
    throws SQLException {
    if (this.isNull) return null;
    try {
      ByteArrayInputStream in = new ByteArrayInputStream(this.data, 0, this.length);
      return this.charConverter.toCharacterStream(in);
    } catch (NetException ex) {
      throw context.createException(6024);
    }
  }

  @Override
  public Object getObject(
    int maxLength,
    int maxCharLength,
    int scale,
    BaseConnection conn,
    ConversionContext context) throws SQLException {
    // -999 returns a new array holding the raw bytes, so later reads into data do not change what
    // the caller holds.
    if (maxLength == -999) {
      if (this.isNull) return null;
      byte[] data = new byte[this.length];
      System.arraycopy(this.data, 0, data, 0, this.length);
      return data;
    }
    return super.getObject(maxLength, maxCharLength, scale, conn, context);
  }
}
