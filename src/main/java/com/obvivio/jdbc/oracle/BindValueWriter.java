package com.obvivio.jdbc.oracle;

import com.obvivio.jdbc.oraclebase.DataValue;
import com.obvivio.jdbc.oraclebase.DateTimeValue;
import com.obvivio.oracleutil.NetException;
import com.obvivio.oracleutil.PacketBuffer;

import java.sql.SQLException;
import java.sql.Types;

/**
 * Writes bind values, including object and collection images, into a packet buffer.
 * Image layout (XmlClobAccessor reads the same; L = length: one byte 0-250, or FE + 4-byte
 * big-endian; multi-byte numbers are big-endian):
 * <ul>
 * <li>object: 84 01 FE [4-byte size from the 84] attributes in order.</li>
 * <li>collection: 88 01 FE [4-byte size from the 88] 01 01 00 [count as L] elements.</li>
 * <li>XMLTYPE (object type without attributes): 85 01 [n + 8, or FE + 4-byte n + 12 from 238
 * bytes on] 01 00 00 00 04 [n bytes of text in the database character set].</li>
 * <li>attribute: scalar [L][bytes], null FF; nested object: its attributes inline without a
 * header, null FD; collection or XMLTYPE: FE [4-byte size] image, null FF.</li>
 * <li>element: scalar [L][bytes]; object, collection or XMLTYPE: FE [4-byte size] image; null FF.
 * </li>
 * <li>scalar bytes: DATE/TIMESTAMP 7 date bytes (+ 4 nanosecond bytes when there is a fraction
 * and the scale is positive); CHAR/VARCHAR2 text in the attribute's character set; RAW bytes;
 * NUMBER bytes; BINARY_FLOAT 4, BINARY_DOUBLE 8; TIMESTAMP WITH TIME ZONE 7 + 4 + zone hour + 20
 * + zone minute + 60; WITH LOCAL TIME ZONE 7 + 4; CLOB/BLOB a temporary LOB locator.</li>
 * </ul>
 * As a column value (type 109) the image follows B4 n, n + 4 skipped bytes, B4 image length
 * (0 = NULL) and UB2 flags, sent chunked; XmlClobAccessor keeps it after a leading 0 byte, which
 * serves as the outer length of the top-level image.
 */
public class BindValueWriter {

  private static String footprint = "$Revision: #1 $";
  static final byte zeroBytes[] = {0,0,0,0};

  // Lengths up to 250 take one byte; longer ones are written as 0xFE followed by four bytes.
  public static int writeLength(PacketBuffer msg, int pos, int valueLen)
    throws NetException
  {
    // A length of 250 is one byte; 300 becomes FE 00 00 01 2C, high byte first, and the method
    // returns 5.
    if(valueLen <= 250)
    {
      msg.putByte(pos,(byte)valueLen);
      return 1;
    }
    msg.putByte(pos,(byte)-2);
    msg.putByte(pos+1,(byte)(valueLen>>24));
    msg.putByte(pos+2,(byte)(valueLen>>16));
    msg.putByte(pos+3,(byte)(valueLen>>8));
    msg.putByte(pos+4,(byte)valueLen);
    return 5;
  }

  public static int writeBindValue(TypeDescriptor bindDesc, DataValue val, PacketBuffer msg, int pos, BindContext ctx, boolean inline)
    throws SQLException, NetException
  {
    int ptr = pos;
    byte[] outBuf = null;

    if(bindDesc.isCollection)
    {
      // Reserves 0xFE plus four zero bytes for the record length; it is overwritten after the
      // record is written, so the returned size includes these 5 bytes.
      msg.putByte(ptr, (byte)-2);
      msg.putBytes(ptr + 1, zeroBytes);
      ptr += 5;
      int rLen = writeCollection((RecordValue)val, msg, ptr, ctx);
      patchInt(msg, ptr - 4, rLen);
      return rLen + 5;
    }
    else if(bindDesc.isObject)
    {
      // XMLTYPE (no attributes) always gets the size prefix, as the reader takes a length first.
      boolean prefixed = inline || ((StructType)bindDesc).attributes.isEmpty();
      if(prefixed)
      {
        msg.putByte(ptr, (byte)-2);
        msg.putBytes(ptr + 1, zeroBytes);
        ptr += 5;
      }
      int aLen = writeObject((ResultSetColumns)val, msg, ptr, ctx, inline);
      if(prefixed)
      {
        patchInt(msg, ptr - 4, aLen);
        return aLen + 5;
      }
      else
        return aLen;
    }

    ColumnSpec desc = (ColumnSpec) bindDesc;

    switch(desc.oracleTypeCode)
    {
      case 12: // DTYDAT
      case 180: // DTYTIMESTAMP
      {
        outBuf = new byte[12];
        DateTimeValue date = val.getDateTime(Types.TIMESTAMP, ctx.errors);
        ptr = DatumEncoder.encode(date, outBuf, 1);
        int nanos = date.getNanos();
        if(nanos > 0 && desc.scale > 0)
          ptr += DatumEncoder.encode(nanos, outBuf, ptr + 1);
        break;
      }
      case 1: // DTYCHR
      case 96: // DTYAFC
      {
        String s = val.getString(desc.maxByteLength, ctx.errors);
        byte[] b = desc.characterSet.toBytes(s);
        int w = writeLength(msg, pos, b.length);
        msg.putRange(pos + w, b, 0, b.length);
        return b.length + w;
      }
      case 23: // DTYBIN - Raw bytes
      {
        byte[] b = val.getBytes(-1, ctx.errors);
        int w = writeLength(msg, pos, b.length);
        msg.putRange(pos + w, b, 0, b.length);
        return b.length + w;
      }
      case 109: // Named object type
      {
        String s = val.getString(desc.maxByteLength, ctx.errors);
        byte[] b = desc.characterSet.toBytes(s);
        int ptr2 = pos;
        // The string is preceded by the fixed bytes 01 00 00 00 04 and gets no length prefix; the
        // 5 counts them.
        msg.putByte(ptr2++, (byte)1);
        msg.putByte(ptr2++, (byte)0);
        msg.putByte(ptr2++, (byte)0);
        msg.putByte(ptr2++, (byte)0);
        msg.putByte(ptr2++, (byte)4);
        msg.putRange(ptr2,b,0,b.length);
        return b.length + 5;
      }
      case 112: // CLOB
      {
        short charsetId = desc.isNational ? ctx.nationalCharsetId : ctx.charsetId;
        String s = val.getString(desc.maxByteLength, ctx.errors);
        byte[] b = new OracleClob(ctx,null,charsetId,desc.isNational,s,null).locator.getData();
        int w = writeLength(msg, pos, b.length);
        msg.putRange(pos + w,b,0,b.length);
        return b.length + w;
      }
      case 113: // BLOB
      {
        byte[] b = val.getBytes(desc.maxByteLength, ctx.errors);
        byte[] b2 = new OracleBinaryLob(ctx,null,b).locator.getData();
        int w = writeLength(msg, pos, b2.length);
        msg.putRange(pos + w,b2,0,b2.length);
        return b2.length + w;
      }
      case 6: // DTYVNU
      {
        outBuf = new byte[22];
        ptr = NumberEncoder.encode(outBuf, 1, val.getNumber(ctx.errors), ctx.connection, ctx.errors);
        break;
      }
      case 100: // DTYBinaryFloat
      {
        outBuf = new byte[5];
        ptr = DatumEncoder.encode(val.getFloat(ctx.errors), outBuf, 1);
        break;
      }
      case 101: // DTYBinaryDouble
      {
        outBuf = new byte[9];
        ptr = DatumEncoder.encode(val.getDouble(ctx.errors), outBuf, 1);
        break;
      }
      case 181: // DTYTimestampTZ
      {
        outBuf = new byte[14];
        OracleImplConnection conn = ctx.connection;
        if(val.getSqlType() == Types.TIMESTAMP)
        {
          DateTimeValue serverDate = conn.convertToServerTime(val.getDateTime(Types.TIMESTAMP, ctx.errors));
          ptr = DatumEncoder.encode(serverDate, outBuf, 1);
          int nanos = serverDate.getNanos();
          if((nanos > 0 && desc.scale > 0) || desc.oracleTypeCode == 181)
            ptr += DatumEncoder.encode(nanos, outBuf, ptr + 1);
          if(desc.oracleTypeCode == 181)
          {
            // Time zone hour and minute offsets, biased by 20 and 60
            outBuf[12] = (byte)(20 + conn.getSessionTzHour());
            outBuf[13] = (byte)(60 + conn.getSessionTzMinute());
            ptr += 2;
          }
        }
        else
        {
          int[] zone = new int[2];
          String text = val.getString(-1, ctx.errors);
          DateTimeValue parsed = conn.parseTimestamp(text,zone);

          ptr = DatumEncoder.encode(parsed, outBuf, 1);
          ptr += DatumEncoder.encode(parsed.getNanos(), outBuf, ptr + 1);
          // The parsed offsets are biased by 20 and 60, so +5:30 becomes 25 and 90.
          outBuf[ptr + 1] = (byte)(20 + zone[0]);
          outBuf[ptr + 2] = (byte)(60 + zone[1]);
          ptr += 2;
        }
        break;
      }
      case 231: // DTYTimestampLTZ
      {
        outBuf = new byte[14];
        DateTimeValue date = val.getDateTime(Types.TIMESTAMP, ctx.errors);
        DateTimeValue serverDate = ctx.connection.convertToServerTime(date);
        ptr = DatumEncoder.encode(serverDate, outBuf, 1);
        ptr += DatumEncoder.encode(serverDate.getNanos(), outBuf, ptr + 1);
        break;
      }
      default:
        System.out.println("Unhandled type:" + desc.oracleTypeCode);
        throw ctx.errors.createException(7062, new String[] {String.valueOf(desc.oracleTypeCode)});
    }
    
    // Encoders return the payload length, which goes into the leading byte; the total written is
    // one more, so a 7-byte payload writes 8 bytes.
    outBuf[0] = (byte)(ptr++);
    msg.putRange(pos,outBuf,0,ptr);
    return ptr;
  }

  public static int writeCollection(RecordValue rec, PacketBuffer msg, int pos, BindContext ctx)
    throws SQLException, NetException
  {
    int ptr = pos;
    msg.putByte(ptr, (byte)-120);
    msg.putByte(ptr + 1, (byte)1);
    msg.putByte(ptr + 2, (byte)-2);
    msg.putBytes(ptr + 3, zeroBytes);
    // The four zero bytes written at pos + 3 are later patched with the full record size, measured
    // from pos so the header is included.
    ptr += 7;
    msg.putByte(ptr, (byte)1);
    msg.putByte(ptr + 1, (byte)1);
    msg.putByte(ptr + 2, (byte)0);
    ptr += 3;
    ptr += writeLength(msg, ptr, rec.values.length);

    final int colCnt = rec.values.length;
    for(int c = 0; c < colCnt; c++)
    {
      DataValue val = rec.values[c];
      // A null field is a single 0xFF byte with no length prefix.
      if(val == null || val.isNull())
      {
        msg.putByte(ptr, (byte)-1);
        ptr++;
        continue;
      }
      // Every field is written with the same descriptor, rec.definition.elementType.
      ptr += writeBindValue(rec.definition.elementType, val, msg, ptr, ctx, true);
    }
    int rSize = ptr - pos;
    patchInt(msg, pos + 3, rSize);
    return rSize;
  }

  public static void patchInt(PacketBuffer msg, int offset, int value)
    throws NetException
  {
    // The offset must already hold four reserved bytes, because this overwrites them.
    msg.putInt(offset, value);
  }


  public static int writeObject(ResultSetColumns object, PacketBuffer msg, int pos, BindContext ctx, boolean inline)
    throws SQLException, NetException
  {
    int ptr = pos;
    int attributeCount = object.definition.attributes.size();

    int toPatch = 0;
    // An empty descriptor list takes this path even when not inline, and it returns early without
    // the element loop.
    if(inline || attributeCount == 0)
    {
      boolean isXmlType = (attributeCount == 0);
      if(isXmlType)
      {
        msg.putByte(ptr, (byte)-123);
        msg.putByte(ptr + 1, (byte)1);
        ptr += 2;
      }
      else
      {
        msg.putByte(ptr, (byte)-124);
        msg.putByte(ptr + 1, (byte)1);
        msg.putByte(ptr + 2, (byte)-2);
        ptr += 3;
      }
      if(!isXmlType)
      {
        toPatch = ptr;
        msg.putBytes(ptr, zeroBytes);
        ptr += 4;
      }
      else
      {
        // Without element descriptors the first column is sent as an encoded string
        DataValue colVal = object.values[0];
        byte[] b = null;
        if(colVal == null || colVal.isNull())
          msg.putByte(ptr++, (byte)9);
        else
        {
          String s = colVal.getString(-1, ctx.errors);
          b = ctx.serverCharset.encode(s);
          // Short values get one length byte of b.length + 8, so 10 bytes give 18; from 238 bytes
          // on, 0xFE and a four-byte b.length + 12 are written instead.
          if(b.length < 238)
            msg.putByte(ptr++, (byte)(b.length + 8));
          else
          {
            msg.putByte(ptr++, (byte)-2);
            msg.putInt(ptr, b.length + 12);
            ptr += 4;
          }
        }
        if(b == null)
          msg.putByte(ptr++, (byte)-1);
        else
        {
          msg.putByte(ptr++, (byte)1);
          msg.putByte(ptr++, (byte)0);
          msg.putByte(ptr++, (byte)0);
          msg.putByte(ptr++, (byte)0);
          msg.putByte(ptr++, (byte)4);
          msg.putRange(ptr,b,0,b.length);
          ptr += b.length;
        }
        return ptr - pos;
      }
    }

    for(int col = 0; col < object.values.length; col++)
    {
      // The loop runs over columns but takes descriptors by the same index, so there must be at
      // least as many descriptors as columns.
      TypeDescriptor desc = (TypeDescriptor) object.definition.attributes.get(col);
      DataValue colVal = object.values[col];
      boolean isNull = (colVal == null || colVal.isNull());
      // A null nested object is marked with 0xFD; any other null (collection, XMLTYPE, scalar)
      // with 0xFF, since the reader takes a length before those.
      if(isNull)
      {
        if(desc.isObject && !((StructType)desc).attributes.isEmpty())
        {
          msg.putByte(ptr, (byte)-3);
          ptr++;
        }
        else
        {
          msg.putByte(ptr, (byte)-1);
          ptr++;
        }
        continue;
      }
      ptr += writeBindValue(desc, colVal, msg, ptr, ctx, false);
    }

    int aSize = ptr - pos;
    // toPatch is set only on the inline path, so the size is patched only there.
    if(inline)
      patchInt(msg,toPatch,aSize);
    return aSize;
  }

  public static int writeValue(DataValue val, PacketBuffer msg, BindContext ctx)
          throws NetException, SQLException
  {
    int ret;
    // A null value writes nothing and returns 0; values that are neither records nor column sets
    // are rejected.
    if(val == null)
      ret = 0;
    else if(val instanceof RecordValue)
      ret = writeCollection((RecordValue)val, msg, 0, ctx);
    else if(val instanceof ResultSetColumns)
    {
      ResultSetColumns rsc = (ResultSetColumns)val;
      // XMLTYPE is written without the inline object header.
      boolean inline = !rsc.definition.typeName.equals("XMLTYPE");
      ret = writeObject(rsc, msg, 0, ctx, inline);
    }
    else
      throw new SQLException("Invalid object");
    return ret;
  }

}
