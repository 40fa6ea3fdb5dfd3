/*
 * Holds a binary column value with type code 164 in a LobBuffer, filled from a packet reader, a
 * raw network stream of a given length, or a ColumnMeta input, and written through a PacketWriter
 * as a null flag followed by a binary stream. The network paths derive the null flag from the
 * buffer being empty, while the ColumnMeta path reads it explicitly. duplicate builds a shell
 * through the copy constructor and then fills its bytes with copyFrom. As with readValue,
 * skipValue needs a handler set through setTarget first.
 */
package com.obvivio.jdbc.oracle;

import com.obvivio.jdbc.oracle.net8.BufferedPacketReader;
import com.obvivio.jdbc.oracle.net8.NetStream;
import com.obvivio.jdbc.oracle.net8.PacketReader;
import com.obvivio.jdbc.oraclebase.BaseBinaryValue;
import com.obvivio.jdbc.oraclebase.ColumnMeta;
import com.obvivio.jdbc.oraclebase.ColumnDescriptor;
import com.obvivio.jdbc.oraclebase.PacketWriter;
import com.obvivio.oracleutil.LobBuffer;
import com.obvivio.oracleutil.NetException;

import java.io.InputStream;
import java.sql.SQLException;

/**
 * Binary value of type 164 whose data is read from the network and held in memory.
 */
public class LongRawValue extends BaseBinaryValue implements FetchTarget {
    private static String footprint = "$Revision: #1 $";

    NetOperation handler;

    /**
     * The copy gets an empty buffer here; its bytes are filled only by a later copyFrom, as
     * duplicate does.
     */
    public LongRawValue(LongRawValue other) {
        super(other.connection, other.typeCode);
        this.isNull = other.isNull;
        this.handler = other.handler;
        super.bytes = new LobBuffer(Integer.MAX_VALUE);
    }

    public LongRawValue(OracleImplConnection connection, ColumnDescriptor descriptor) {
        super(connection.connection, 164);
        super.bytes = new LobBuffer(Integer.MAX_VALUE);
    }

    @Override
    public boolean isBinaryLocatorBased() {
        return false;
    }

    public void setTarget(NetOperation operation) {
        this.handler = operation;
    }

    public void readValue(PacketReader reader) throws NetException, SQLException {
        // The buffer is cleared first, so the read starts at offset 0 on empty content.
        super.bytes.clear();

        try {
            reader.readIntoStream(0L, super.bytes);
        } catch (Exception e) {
            throw this.connection.getConversionContext().createException(e);
        }

        this.isNull = super.bytes.length() == 0L;
        // The handler runs after the data is consumed, on the same reader.
        this.handler.execute(reader);
    }

    public void readNext(PacketReader reader) throws NetException, SQLException {
        this.readValue(reader);
    }

    /**
     * Reads exactly length bytes into the cleared buffer, and a length of 0 leaves the value null.
     */
    public void readFrom(NetStream stream, int length) throws NetException, SQLException {
        super.bytes.clear();
        byte[] data = new byte[length];
        stream.readBytes(data, 0, length);
        super.bytes.writeBytes(super.bytes.length(), data);
        this.isNull = super.bytes.length() == 0L;
    }

    /**
     * Only skips the length bytes and defers to the handler; bytes stays unchanged.
     */
    public void skipValue(BufferedPacketReader reader) throws NetException, SQLException {
        reader.skipLengthBytes();
        this.handler.execute(reader);
    }

    public void reset() {
    }

    @Override
    public com.obvivio.jdbc.oraclebase.DataValue duplicate() throws SQLException {
        // The copy constructor takes the null flag and the handler; copyFrom copies the bytes.
        LongRawValue copy = new LongRawValue(this);
        copy.copyFrom(this);
        return copy;
    }

    @Override
    public void copyFrom(com.obvivio.jdbc.oraclebase.DataValue other) throws SQLException {
        super.copyFrom(other);
        // Bytes are copied only for a non-null source of type 164; otherwise only the state set by
        // the base class changes.
        if (!this.isNull && other.getType() == 164) {
            LongRawValue source = (LongRawValue) other;
            if (super.bytes == null) {
                super.bytes = new LobBuffer(Integer.MAX_VALUE);
            } else {
                try {
                    // An existing buffer is truncated instead of replaced, and a NetException from
                    // it is turned into an SQLException.
                    super.bytes.truncate(0L);
                } catch (NetException e) {
                    throw this.connection.getConversionContext().createException(e);
                }
            }

            try {
                // The source's content is read through its own getBinaryStream and written from
                // offset 0.
                super.bytes.writeStream(0L, other.getBinaryStream(-1, this.connection, this.connection.getConversionContext(), false));
            } catch (Exception e) {
                throw this.connection.getConversionContext().createException(e);
            }
        }

    }

    @Override
    public void writeTo(PacketWriter writer) throws SQLException {
        // The null flag is written before the data, matching the order readFrom(ColumnMeta)
        // expects.
        writer.writeBoolean(this.isNull);
        if (!this.isNull) {
            writer.writeBinaryStream(super.bytes.toStream(), false);
        }

    }

    @Override
    public void readFrom(ColumnMeta input) throws SQLException {
        // The null flag decides whether a stream follows, so a null value leaves the buffer
        // untouched.
        this.isNull = input.readBoolean();
        if (!this.isNull) {
            InputStream stream = input.readBinaryStream();
            if (super.bytes == null) {
                super.bytes = new LobBuffer(Integer.MAX_VALUE);
            } else {
                try {
                    super.bytes.truncate(0L);
                } catch (NetException e) {
                    throw this.connection.getConversionContext().createException(e);
                }
            }

            try {
                super.bytes.writeStream(0L, stream);
            } catch (Exception e) {
                throw this.connection.getConversionContext().createException(e);
            }
        }

        // Clears the base class's converted state after new content is loaded.
        this.converted = false;
        this.convertedValue = null;
    }
}
