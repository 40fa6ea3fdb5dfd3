package com.obvivio.jdbc.oracle;

import com.obvivio.jdbc.oracle.net8.BufferedPacketReader;
import com.obvivio.jdbc.oracle.net8.NetStream;
import com.obvivio.jdbc.oracle.net8.PacketReader;
import com.obvivio.jdbc.oraclebase.ColumnDescriptor;
import com.obvivio.jdbc.oraclebase.FloatColumnData;
import com.obvivio.oracleutil.NetException;

import java.sql.SQLException;

/**
 * Reads a binary float into a 4-byte buffer and decodes it with BinaryNumberCodec.
 */
public class FloatAccessor extends FloatColumnData implements FetchTarget {
    private static String footprint = "$Revision: #1 $";
    NetOperation consumer;

    byte[] buffer = new byte[4];

    public FloatAccessor(OracleImplConnection paramConnection, ColumnDescriptor paramColumnInfo) { super(paramConnection.connection, 160); }

    public void setTarget(NetOperation paramOperation) {
        this.consumer = paramOperation;
    }

    public void readValue(PacketReader paramPacketReader)
            throws NetException, SQLException {
        int count = paramPacketReader.readChunkedBytesAt(this.buffer, 0, this.buffer.length);
        // The consumer reads on from just after the value bytes, before the null flag is set.
        this.consumer.execute(paramPacketReader);

        // A negative count from readChunkedBytes marks a null, which reads as 0.0.
        this.isNull = (count < 0);
        if (this.isNull)
            this.value = 0.0F;
        else
            this.value = BinaryNumberCodec.toFloat(this.buffer);
    }

    public void readNext(PacketReader paramPacketReader) throws NetException, SQLException
    {
        readValue(paramPacketReader);
    }

    public void readFrom(NetStream paramNetStream, int paramLength) throws NetException, SQLException
    {
        paramNetStream.readBytes(this.buffer, 0, paramLength);
        // The null flag keeps whatever the last read set; if that read was null, the new bytes are
        // not decoded.
        if (this.isNull)
            this.value = 0.0F;
        else
            this.value = BinaryNumberCodec.toFloat(this.buffer);
    }

    public void writeValue(BufferedPacketReader paramBufferedPacketReader)
            throws NetException, SQLException
    {
        paramBufferedPacketReader.skipSB4();
        this.consumer.execute(paramBufferedPacketReader);
    }

    public void reset()
    {
    }
}
