/*
 * Reads one column value as an 8-byte binary double. setTarget stores the NetOperation that
 * readValue and skipValue run after each value, so it must be called before any read. readValue
 * derives the null flag from the byte count and decodes the buffer with BinaryNumberCodec.
 */
package com.obvivio.jdbc.oracle;

import com.obvivio.jdbc.oracle.net8.BufferedPacketReader;
import com.obvivio.jdbc.oracle.net8.NetStream;
import com.obvivio.jdbc.oracle.net8.PacketReader;
import com.obvivio.jdbc.oraclebase.ColumnDescriptor;
import com.obvivio.jdbc.oraclebase.DoubleColumnData;
import com.obvivio.oracleutil.NetException;

import java.sql.SQLException;

public class DoubleAccessor extends DoubleColumnData implements FetchTarget {
    private static String footprint = "$Revision: #1 $";
    NetOperation consumer;

    byte[] buffer = new byte[8];

    public DoubleAccessor(OracleImplConnection conn, ColumnDescriptor descriptor) { super(conn.connection, 161); }

    public void setTarget(NetOperation operation) {
        this.consumer = operation;
    }

    public void readValue(PacketReader reader)
            throws NetException, SQLException {
        // A negative byte count marks a null value, stored as 0.0; the consumer runs whether or
        // not the value is null.
        int count = reader.readChunkedBytesAt(this.buffer, 0, this.buffer.length);
        this.consumer.execute(reader);

        this.isNull = (count < 0);
        if (this.isNull)
            this.value = 0.0D;
        else
            this.value = BinaryNumberCodec.toDouble(this.buffer);
    }

    public void readNext(PacketReader reader) throws NetException, SQLException
    {
        readValue(reader);
    }

    public void readFrom(NetStream stream, int length) throws NetException, SQLException
    {
        // Reads exactly length bytes and leaves isNull as the previous read set it, so a null from
        // that read yields 0.0.
        stream.readBytes(this.buffer, 0, length);
        if (this.isNull)
            this.value = 0.0D;
        else
            this.value = BinaryNumberCodec.toDouble(this.buffer);
    }

    public void skipValue(BufferedPacketReader reader)
            throws NetException, SQLException
    {
        // Skips the value's bytes and still runs the consumer, just as a real read does.
        reader.skipSB4();
        this.consumer.execute(reader);
    }

    public void reset()
    {
    }
}
