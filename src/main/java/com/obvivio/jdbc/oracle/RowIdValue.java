/*
 * Keeps a row address as four numeric parts, filled in one of two ways. A ColumnMeta reader
 * supplies a flag and four longs that mirror writeTo, while a protocol PacketReader supplies
 * narrower fixed-width fields. After each protocol read or skip, the operation given to setTarget
 * runs on the same reader, so setTarget must come first. getString packs the parts into 18 six-bit
 * digits through encodeRowId and caches the full-length result until the next read clears it.
 */
package com.obvivio.jdbc.oracle;

import com.obvivio.jdbc.oraclebase.ColumnMeta;
import com.obvivio.jdbc.oraclebase.ColumnDescriptor;
import com.obvivio.jdbc.oraclebase.ConversionContext;
import com.obvivio.jdbc.oraclebase.DataValue;
import com.obvivio.jdbc.oraclebase.PacketWriter;
import com.obvivio.oracleutil.NetException;

import java.sql.SQLException;

/**
 * Holds a rowid as four numeric parts and renders it as an 18-character string; handler is
 * the operation run after each read.
 */
public class RowIdValue extends DataValue implements FetchTarget {
    private static String footprint = "$Revision: #2 $";
    NetOperation handler;
    long objectNumber;
    long fileNumber;
    long blockNumber;
    long rowNumber;
    /**
     * Output of fillEncodedBuffer, allocated once and rewritten on each call.
     */
    byte[] encodedBuffer;
    /**
     * A 64-entry digit table indexed by a six-bit value.
     */
    static byte[] base64Alphabet = {
        65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79,
        80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 97, 98, 99, 100,
        101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115,
        116, 117, 118, 119, 120, 121, 122, 48, 49, 50, 51, 52, 53, 54,
        55, 56, 57, 43, 47};

    /**
     * Copies type, null flag, connection and the four parts; handler, the cached string and
     * encodedBuffer are not copied.
     */
    public RowIdValue(RowIdValue v) {
        typeCode = v.typeCode;
        isNull = v.isNull;
        connection = v.connection;
        objectNumber = v.objectNumber;
        fileNumber = v.fileNumber;
        blockNumber = v.blockNumber;
        rowNumber = v.rowNumber;
    }

    public RowIdValue(OracleImplConnection connection, ColumnDescriptor colDesc) {
        typeCode = 167;
        this.connection = connection.connection;
        // The value starts null until a read supplies its parts.
        isNull = true;
    }

    @Override
    public void writeTo(PacketWriter writer) throws SQLException {
        // A true flag marks null; otherwise the four parts follow in the order readFrom reads
        // them.
        if (isNull)
            writer.writeBoolean(true);
        else {
            writer.writeBoolean(false);
            writer.writeLong(objectNumber);
            writer.writeLong(fileNumber);
            writer.writeLong(blockNumber);
            writer.writeLong(rowNumber);
        }
    }

    @Override
    public void readFrom(ColumnMeta reader) throws SQLException {
        // The cache is cleared before reading so that no string from the previous row survives. A
        // null flag leaves the old parts in place.
        cached = null;
        cacheType = -1;
        if (reader.readBoolean()) {
            isNull = true;
        } else {
            isNull = false;
            objectNumber = reader.readLong();
            fileNumber = reader.readLong();
            blockNumber = reader.readLong();
            rowNumber = reader.readLong();
        }
    }

    public void setTarget(NetOperation op) {
        handler = op;
    }

    public void readValue(com.obvivio.jdbc.oracle.net8.PacketReader reader)
        throws NetException, SQLException {
        // A zero byte means null, with nothing after it. Otherwise the stream holds a four-byte
        // object part, a two-byte file part, one ignored byte, a four-byte block part and a
        // two-byte row part; parts that are all zero also count as null.
        if (reader.readByte() == 0) {
            isNull = true;
        } else {
            objectNumber = reader.readB4Long();
            fileNumber = reader.readUB2();
            reader.readByte();
            blockNumber = reader.readB4Long();
            rowNumber = reader.readUB2();
            if (objectNumber == 0 &&
                fileNumber == 0 &&
                blockNumber == 0 &&
                rowNumber == 0) {
                isNull = true;
            } else {
                isNull = false;
            }
        }
        // The handler runs for null and non-null values alike; without a prior setTarget, handler
        // is null and this throws NullPointerException. The cache is cleared only after the
        // handler returns.
        handler.execute(reader);
        cached = null;
        cacheType = -1;
    }

    public void readNext(com.obvivio.jdbc.oracle.net8.PacketReader reader)
        throws NetException, SQLException {
        readValue(reader);
    }

    public void readFrom(com.obvivio.jdbc.oracle.net8.NetStream netstream, int i)
        throws NetException, SQLException {}
    public void skipValue(com.obvivio.jdbc.oracle.net8.BufferedPacketReader reader)
        throws NetException, SQLException {
        // Consumes the same layout as readValue without storing it, and still runs the handler.
        if (reader.readByte() != 0) {
            reader.skipSB4();
            reader.skipUB2();
            reader.skipByte();
            reader.skipSB4();
            reader.skipUB2();
        }
        handler.execute(reader);
    }

    public void reset() {}

    @Override
    public void copyFrom(DataValue v) throws SQLException {
        super.copyFrom(v);
        // Parts are taken only when this value is non-null after super.copyFrom; v must be a
        // RowIdValue or the cast fails.
        if (!isNull) {
            objectNumber = ((RowIdValue)v).objectNumber;
            fileNumber = ((RowIdValue)v).fileNumber;
            blockNumber = ((RowIdValue)v).blockNumber;
            rowNumber = ((RowIdValue)v).rowNumber;
        }
    }

    @Override
    public DataValue duplicate() throws SQLException {
        return new RowIdValue(this);
    }

    final void fillEncodedBuffer() {
        if (encodedBuffer == null)
            encodedBuffer = new byte[18];
        encodeRowId(objectNumber, fileNumber, blockNumber, rowNumber, encodedBuffer, 0);
    }

    @Override
    public String getString(int max, ConversionContext cc)
        throws SQLException {
        if (isNull)
            return null;
        // Clearing the sign bit turns -1, which getObject passes, into 0x7fffffff. That is the
        // unlimited case, and it caches the 18-character string. A smaller max, say 6, returns the
        // first 6 characters without caching them.
        max &= 0x7fffffff;
        if (max == 0x7fffffff) {
            if (cacheType == TYPE_STRING)
                return (String)cached;
            fillEncodedBuffer();
            String encoded = new String(encodedBuffer, 0, encodedBuffer.length);
            cached = encoded;
            cacheType = TYPE_STRING;
            return encoded;
        } else {
            String encoded;
            if (cacheType == TYPE_STRING) {
                encoded = (String)cached;
            } else {
                fillEncodedBuffer();
                encoded = new String(encodedBuffer, 0, encodedBuffer.length);
            }
            if (max < encoded.length())
                encoded = encoded.substring(0, max);
            return encoded;
        }
    }

    @Override
    public Object getObject() throws SQLException {
        return getString(-1, connection.getConversionContext());
    }

    // Writes the four parts as base64 digits: 6, 3, 6 and 3 characters.
    public static void encodeRowId(long objectNumber, long fileNumber, long blockNumber, long rowNumber,
                                     byte[] buffer, int offset) {
        // Each call returns the next offset, which places the parts at offsets 0, 6, 9 and 15.
        offset = encodeChunk(buffer, objectNumber, 6, offset);
        offset = encodeChunk(buffer, fileNumber, 3, offset);
        offset = encodeChunk(buffer, blockNumber, 6, offset);
        offset = encodeChunk(buffer, rowNumber, 3, offset);
    }

    // Fills the chunk from its last position backwards, six bits per digit.
    private static int encodeChunk(byte[] buffer, long value, int length, int offset) {
        int result = offset + length;
        while (length > 0) {
            // Example: value 70 in a three-digit chunk writes index 6 last, then 1, then 0, so
            // from left to right the indexes are 0, 1, 6.
            buffer[length - 1 + offset] = base64Alphabet[(int)value & 0x3f];
            // After the first shift the mask keeps only bits 6 to 31 of the input, so no bit above
            // bit 31 reaches the output. A three-digit chunk uses only the low 18 bits.
            value = value >>> 6 & 0x3ffffffL;
            length--;
        }
        return result;
    }
}
