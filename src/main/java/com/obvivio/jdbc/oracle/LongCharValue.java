/*
 * Holds a character column value with type code 163 in a CharStorage buffer, filled from a packet
 * reader, a raw network stream or a ColumnMeta input, and written back through a PacketWriter as a
 * null flag followed by a character stream. Each fill path reuses the buffer by truncating it,
 * sets or reads the null flag, and clears the cached string so that getString rebuilds it from the
 * new content. getString caches only the untruncated string, and getBytes encodes that full string
 * and then cuts the bytes. A handler must be set through setTarget before readValue or skipValue,
 * since both call it after their own reading.
 */
package com.obvivio.jdbc.oracle;

import com.obvivio.jdbc.oracle.net8.BufferedPacketReader;
import com.obvivio.jdbc.oracle.net8.NetStream;
import com.obvivio.jdbc.oracle.net8.PacketReader;
import com.obvivio.jdbc.oracle.net8.StreamDataReader;
import com.obvivio.jdbc.oraclebase.BaseCharValue;
import com.obvivio.jdbc.oraclebase.ColumnMeta;
import com.obvivio.jdbc.oraclebase.ColumnDescriptor;
import com.obvivio.jdbc.oraclebase.PacketWriter;
import com.obvivio.jdbc.oraclebase.CharStorage;
import com.obvivio.jdbc.oraclebase.ConversionContext;
import com.obvivio.oracleutil.NetException;

import java.io.Reader;
import java.sql.SQLException;

/**
 * Character value of type 163 whose data is read from the network and held in memory.
 */
public class LongCharValue extends BaseCharValue implements FetchTarget {
    private static String footprint = "$Revision: #4 $";

    /**
     * Set through setTarget and run on the same reader after readValue or skipValue; the copy
     * constructor does not carry it over.
     */
    NetOperation handler;
    /**
     * Decodes incoming bytes in the network read paths; readFrom(ColumnMeta) replaces it with the
     * connection's character set.
     */
    com.obvivio.oracleutil.CharacterConverter charConverter;
    /**
     * Holds the full string built by getString; it is valid only while cacheKind equals
     * TYPE_STRING, and -1 marks it empty.
     */
    Object cachedValue;
    int cacheKind;

    /**
     * Copies the connection, type code and converter, then lets copyFrom copy the value itself,
     * which may set the converter again from the source.
     */
    public LongCharValue(LongCharValue other) {
        super(other.connection, other.typeCode);
        this.charConverter = other.charConverter;

        try {
            this.copyFrom(other);
        } catch (Exception e) {
            ;
        }

    }

    public LongCharValue(OracleImplConnection connection, ColumnDescriptor descriptor) {
        super(connection.connection, 163);
        this.charConverter = descriptor.getConverter(null);
    }

    @Override
    public boolean isCharLocatorBased() {
        return false;
    }

    public void setTarget(NetOperation operation) {
        this.handler = operation;
    }

    public void readValue(PacketReader reader) throws NetException, SQLException {
        // Existing storage is emptied rather than replaced, so an earlier value cannot remain in
        // front of the new chunks.
        if (super.chars == null) {
            super.chars = new CharStorage(Integer.MAX_VALUE, this.connection.getConversionContext());
        } else {
            super.chars.truncate(0L);
        }

        try {
            reader.readDecodedChunks(super.chars, this.charConverter);
        } catch (Exception e) {
            // Any failure while decoding is turned into an SQLException by the connection's
            // conversion context.
            throw this.connection.getConversionContext().createException(e);
        }

        this.isNull = super.chars.length() == 0L;
        // Decoded chunks are consumed first; the handler then reads what follows from
        // the same reader.
        this.handler.execute(reader);
        // The content has changed, so a string cached by getString would be stale.
        this.cachedValue = null;
        this.cacheKind = -1;
    }

    public void readNext(PacketReader reader) throws NetException, SQLException {
        this.readValue(reader);
    }

    public void readFrom(NetStream stream, int length) throws NetException, SQLException {
        if (super.chars == null) {
            super.chars = new CharStorage(Integer.MAX_VALUE, this.connection.getConversionContext());
        } else {
            super.chars.truncate(0L);
        }

        // Values longer than 4000 bytes that arrive as a stream are read through a reader.
        if (length <= 4000 || !(stream instanceof StreamDataReader)) {
            byte[] data = new byte[length];
            stream.readBytes(data, 0, length);
            String text = this.charConverter.decode(data, 0, length);
            super.chars.write(super.chars.length(), text.toCharArray());
        } else {
            Reader input = this.charConverter.getReader(((StreamDataReader) stream).input);
            super.chars.load(input);
        }

        this.isNull = super.chars.length() == 0L;
        this.cachedValue = null;
        this.cacheKind = -1;
    }

    /**
     * Skips the length bytes without touching the stored characters, but still runs the handler as
     * readValue does.
     */
    public void skipValue(BufferedPacketReader reader) throws NetException, SQLException {
        reader.skipLengthBytes();
        this.handler.execute(reader);
    }

    public void reset() {
    }

    @Override
    public void copyFrom(com.obvivio.jdbc.oraclebase.DataValue other) throws SQLException {
        super.copyFrom(other);
        // The type check guards the cast, and a null value keeps its own converter.
        if (!this.isNull && other.getType() == 163) {
            this.charConverter = ((LongCharValue) other).charConverter;
        }

    }

    @Override
    public void writeTo(PacketWriter writer) throws SQLException {
        // The null flag is written first, the same order in which readFrom(ColumnMeta) reads it
        // back.
        writer.writeBoolean(this.isNull);
        if (!this.isNull) {
            writer.writeCharacterStream(super.chars.openReader());
        }

    }

    @Override
    public void readFrom(ColumnMeta input) throws SQLException {
        this.cachedValue = null;
        this.cacheKind = -1;
        this.isNull = input.readBoolean();
        if (!this.isNull) {
            Reader reader = input.readCharacterStream();
            if (super.chars == null) {
                super.chars = new CharStorage(Integer.MAX_VALUE, this.connection.getConversionContext());
            } else {
                super.chars.truncate(0L);
            }

            super.chars.load(reader);
        }

        this.converted = false;
        this.convertedValue = null;
        // Content loaded this way is treated as being in the connection's character set from now
        // on.
        this.charConverter = this.connection.implConnection.charSet;
    }

    @Override
    public com.obvivio.jdbc.oraclebase.DataValue duplicate() throws SQLException {
        return new LongCharValue(this);
    }

    @Override
    public String getString(int maxLength, ConversionContext context) throws SQLException {
        if (!this.isNull) {
            // Clearing the sign bit maps -1 to Integer.MAX_VALUE, so -1 means no limit: -1 &
            // 0x7FFFFFFF gives 2147483647.
            int limit = maxLength & Integer.MAX_VALUE;
            String value;
            if (limit == Integer.MAX_VALUE) {
                if (this.cacheKind == TYPE_STRING) {
                    value = (String) this.cachedValue;
                    return value;
                }

                long length = super.chars.length();
                // A length of Integer.MAX_VALUE or more cannot fit in a char array, so error 6024
                // is raised instead.
                if (length >= Integer.MAX_VALUE) {
                    throw context.createException(6024);
                }

                char[] buffer = new char[(int) length];
                super.chars.getChars(buffer, 0, 1L, buffer.length);
                value = new String(buffer);
                this.cachedValue = value;
                this.cacheKind = TYPE_STRING;
                return value;
            } else {
                // The truncated path reads the cache if present but never stores into it, so only
                // full strings are cached.
                if (this.cacheKind == TYPE_STRING) {
                    value = (String) this.cachedValue;
                } else {
                    long length = super.chars.length();
                    if (length >= Integer.MAX_VALUE) {
                        throw context.createException(6024);
                    }

                    char[] buffer = new char[(int) length];
                    super.chars.getChars(buffer, 0, 1L, buffer.length);
                    value = new String(buffer);
                }

                // With a limit of 10 and a 25-character value, the first 10 characters are
                // returned.
                if (limit < value.length()) {
                    value = value.substring(0, limit);
                }

                return value;
            }
        } else {
            return null;
        }
    }

    @Override
    public byte[] getBytes(int maxLength, com.obvivio.oracleutil.CharacterConverter converter, ConversionContext context) throws SQLException {
        if (this.isNull) {
            return null;
        } else {
            try {
                // Passing -1 requests the full string, which also fills the cache for later calls.
                byte[] data = this.encodeString(this.getString(-1, context), converter, context);
                // If the encoding gives 12 bytes and maxLength is 8, only the first 8 bytes are
                // kept.
                if (maxLength != -1 && data.length > maxLength) {
                    byte[] truncated = new byte[maxLength];
                    System.arraycopy(data, 0, truncated, 0, maxLength);
                    data = truncated;
                }

                return data;
            } catch (Exception e) {
                // SQLExceptions pass through unchanged, and any other failure becomes error 6024.
                if (e instanceof SQLException) {
                    throw (SQLException) e;
                } else {
                    throw context.createException(6024);
                }
            }
        }
    }
}
