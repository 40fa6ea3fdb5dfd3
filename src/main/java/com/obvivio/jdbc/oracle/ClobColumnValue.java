/*
 * Reads a CLOB column value, type code 171, as a String or as a Clob. getString decodes text held
 * in the locator's own bytes when getDataLength is positive, picking UTF-16LE, UTF-16BE or the
 * column's converter by format type. Otherwise it reads through a lazily made OracleClob,
 * stringLocator, which readValue and readFrom drop. getClob, getClobLocator and getObject share
 * one clobLocator field, which callers receive inside a ClobWrapper or directly.
 */
package com.obvivio.jdbc.oracle;

import com.obvivio.jdbc.oracle.net8.PacketReader;
import com.obvivio.jdbc.oraclebase.BaseConnection;
import com.obvivio.jdbc.oraclebase.ClobWrapper;
import com.obvivio.jdbc.oraclebase.ColumnDescriptor;
import com.obvivio.jdbc.oraclebase.ColumnMeta;
import com.obvivio.jdbc.oraclebase.DataValue;
import com.obvivio.jdbc.oraclebase.ConversionContext;
import com.obvivio.oracleutil.CharacterConverter;
import com.obvivio.oracleutil.NetException;

import java.sql.Clob;
import java.sql.SQLException;

/**
 * CLOB column. Text that arrives inline is decoded from the locator bytes; otherwise it is read
 * through a locator.
 */
public class ClobColumnValue extends RawBytesAccessor {
  private static String footprint = "$Revision: #4 $";
  /**
   * Made on demand by getString and set back to null whenever a new value is read, so a later
   * getString never reads through a locator for an earlier value.
   */
  OracleClob stringLocator;
  /**
   * Handed to callers, and reused by later calls only while it is not open.
   */
  OracleClob clobLocator;
  CharacterConverter converter;

  /**
   * Only the converter is set here; both locator fields start null in the copy.
   */
  public ClobColumnValue(ClobColumnValue src) {
    super(src);
    this.converter = src.converter;
  }

  public ClobColumnValue(OracleImplConnection conn, ColumnDescriptor descriptor) {
    super(171, conn, descriptor);

    this.converter = descriptor.getConverter(null);
  }

  @Override
  public boolean supportsStreaming() {
    return true;
  }

  @Override
  public void readValue(PacketReader in) throws NetException, SQLException {
    super.readValue(in);
    this.stringLocator = null;
  }

  @Override
  public void readFrom(ColumnMeta meta) throws SQLException {
    super.readFrom(meta);
    this.stringLocator = null;
  }

  @Override
  public DataValue duplicate() throws SQLException {
    return new ClobColumnValue(this);
  }

  @Override
  public String getString(int maxLength, ConversionContext context) throws SQLException {
    if (this.isNull) return null;
    initLocator();
    int len = this.locator.getDataLength();
    // Clearing the sign bit turns a negative limit into a large one: -1 gives Integer.MAX_VALUE,
    // so nothing is cut off.
    int maxCharLength = maxLength & 0x7FFFFFFF;
    if (len > 0) {
      String result = null;
      switch (this.locator.getFormatType()) {
      case 1:
        try {
          // The text starts one byte past getDataOffset, and len bytes are decoded from there.
          result = new String(this.locator.getData(), this.locator.getDataOffset() + 1, len, "UTF-16LE");
        } catch (Exception ex) {
          throw context.createException(ex);
        }
        break;
      case 2:
        try {
          result = new String(this.locator.getData(), this.locator.getDataOffset() + 1, len, "UTF-16BE");
        } catch (Exception ex) {
          throw context.createException(ex);
        }
        break;
      case 4:
        try {
          result = this.converter.decode(this.locator.getData(), this.locator.getDataOffset() + 1, len);
        } catch (NetException ex) {
          throw context.createException(ex);
        }
        break;
      default:
        break;
      }

      if (maxCharLength < result.length()) {
        result = result.substring(0, maxCharLength);
      }
      return result;
    }

    if (this.stringLocator == null) {
      this.stringLocator = new OracleClob(this.locator, this.connection.implConnection);
    }

    // With no inline text the length comes from the locator; a zero length returns the shared
    // empty string without a read.
    int length = (int) this.stringLocator.length();
    if (length == 0) {
      return CharacterConverter.EMPTY_STRING;
    }

    // With a CLOB of 500 characters and maxCharLength 100, only 100 characters are read, starting
    // at position 1.
    if (maxCharLength < length) length = maxCharLength;
    char[] data = new char[length];
    if (length > 0) {
      this.stringLocator.read(data, 0, 1L, length);
    }

    return new String(data);
  }

  @Override
  public Clob getClob(BaseConnection conn, ConversionContext context) throws SQLException {
    if (this.isNull) return null;
    OracleImplConnection newconn = conn.implConnection;
    initLocator();
    // The decoder is attached to the connection passed in, which need not be this value's own
    // connection.
    if (null != this.locator.decoder) {
      newconn.attach(this.locator.decoder);
    }

    // A locator that is not open is reset and reused. An open one is replaced by a new locator on
    // a duplicate of the locator.
    if ((this.clobLocator != null) && (!this.clobLocator.open)) {
      this.clobLocator.reset(this.locator);
    } else {
      // A copy of the locator is wrapped, so the new OracleClob does not share this value's
      // locator object.
      this.clobLocator = new OracleClob(this.locator.copy(), newconn);
    }
    return new ClobWrapper(this.clobLocator, conn, context);
  }

  public Object getClobLocator() throws SQLException {
    if (this.isNull) return null;
    initLocator();

    if ((this.clobLocator != null) && (!this.clobLocator.open)) {
      this.clobLocator.reset(this.locator);
    } else {
      // Unlike getClob, this uses this value's own connection and returns the OracleClob without a
      // ClobWrapper.
      this.clobLocator = new OracleClob(this.locator.copy(), this.connection.implConnection);
    }
    return this.clobLocator;
  }

  @Override
  public Object getObject(
    int maxLength, int maxCharLength, int scale, BaseConnection conn, ConversionContext context)
    throws SQLException {
    if (this.isNull) return null;
    initLocator();
    // maxLength 10 asks for the text itself, cut to maxCharLength by getString; any other value
    // yields a Clob.
    if (maxLength == 10) {
      return getString(maxCharLength, context);
    }
    if ((this.clobLocator != null) && (!this.clobLocator.open)) {
      this.clobLocator.reset(this.locator);
    } else {
      this.clobLocator = new OracleClob(this.locator.copy(), conn.implConnection);
    }
    return new ClobWrapper(this.clobLocator, conn, context);
  }
}
