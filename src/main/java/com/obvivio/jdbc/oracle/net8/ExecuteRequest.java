/*
 * Builds the body of an execute call (function code 96) and parses the server's reply to it. init
 * must run before write, because init stores the connection whose authVersion and serverVersion
 * decide each layout choice in write. write first sends presence markers for the optional data,
 * row count and index blocks, then the data bytes, the options value and the index values. offset,
 * count, describe and lastValue go into an early or a late slot depending on the layout. read
 * takes back only the parts flagged by the same fields, so those fields must not change between
 * the two calls.
 */
package com.obvivio.jdbc.oracle.net8;

import com.obvivio.jdbc.oracle.OracleImplConnection;
import com.obvivio.oracleutil.NetException;

import java.sql.SQLException;

public class ExecuteRequest extends CommandRequest
{
    private static String footprint = "$Revision: #2 $";
    /**
     * Sent as a variable-length long; init sets it to 1 for mode 2 and to 0 for every other mode.
     */
    public long offset;
    public int count;
    public int rowCount;
    public boolean describe;
    public boolean returnFlag;
    public int mode;
    public short options;
    public long lastValue;
    /**
     * When null, two zero bytes replace the marker; an empty array instead sends false and a count
     * of 0, and no values follow.
     */
    public int[] indexes;
    private OracleImplConnection connection;
    public byte[] data;
    public int dataLength;
    /**
     * Stays 0 unless a reply is read with returnFlag set.
     */
    public short status = 0;

    /**
     * Resets every request field to its default so one instance can be reused for successive
     * executes.
     */
    public void init(int mode, OracleImplConnection connection, byte[] data, int dataLength)
    {
        messageType = 3;
        super.functionCode = 96;
        this.data = data;
        this.dataLength = dataLength;
        offset = 0L;
        count = 0;
        rowCount = 0;
        describe = true;
        returnFlag = false;
        this.mode = mode;
        options = 0;
        lastValue = 0L;
        indexes = null;
        if (this.mode == 2)
            offset = 1L;
        this.connection = connection;
    }

    @Override
    public void write(NetDataWriter writer) throws NetException
    {
        // Each optional block is announced by a presence byte and a length, or by two zero bytes
        // when absent. For a 5-byte data array this writes true then 5, and the five bytes
        // themselves follow later at the data step.
        if (data != null) {
            writer.writeBoolean(dataLength > 0);
            writer.writeInt(dataLength);
        }
        else {
            writer.writeByte((byte)0);
            writer.writeByte((byte)0);
        }
        if (rowCount != 0) {
            writer.writeByte((byte)0);
            writer.writeInt(rowCount);
        }
        else {
            writer.writeByte((byte)0);
            writer.writeByte((byte)0);
        }
        // the field layout depends on the negotiated protocol level, or on the server version when it is 0
        byte version = connection.authVersion;
        // Older layouts (authVersion 1 or 2, or authVersion 0 with serverVersion below 1000000000)
        // carry offset and count here. Newer ones write two zero bytes here and move both fields
        // to the late block after the index markers.
        if (version == 0) {
            if (connection.serverVersion >= 1000000000L) {
                writer.writeByte((byte)0);
                writer.writeByte((byte)0);
            }
            else {
                writer.writeVariableLong(offset);
                writer.writeInt(count);
            }
        }
        else if (version >= 3) {
            writer.writeByte((byte)0);
            writer.writeByte((byte)0);
        }
        else {
            writer.writeVariableLong(offset);
            writer.writeInt(count);
        }
        // Only a presence flag for options goes here; the short value itself is written after the
        // data bytes.
        writer.writeBoolean(options != 0);
        // Older layouts send a 1 in this slot when describe is set; newer ones always send 0 and
        // carry describe as a boolean in the late block.
        if (version == 0) {
            if (describe && connection.serverVersion < 1000000000L) {
                writer.writeByte((byte)1);
            }
            else {
                writer.writeByte((byte)0);
            }
        }
        else if (describe && version < 3) {
            writer.writeByte((byte)1);
        }
        else {
            writer.writeByte((byte)0);
        }
        writer.writeBoolean(returnFlag);
        writer.writeInt(mode);
        if (indexes != null) {
            writer.writeBoolean(indexes.length > 0);
            writer.writeInt(indexes.length);
        }
        else {
            writer.writeByte((byte)0);
            writer.writeByte((byte)0);
        }
        // Late block used by newer layouts. authVersion 4 and up, or authVersion 0 with
        // serverVersion at least 1002000000, also append six zero bytes.
        if (version == 0) {
            if (connection.serverVersion >= 1000000000L) {
                writer.writeVariableLong(offset);
                writer.writeInt(count);
                writer.writeBoolean(describe);
                if (connection.serverVersion >= 1002000000L) {
                    writer.writeZeros(6);
                }
            }
        }
        else if (version >= 3) {
            writer.writeVariableLong(offset);
            writer.writeInt(count);
            writer.writeBoolean(describe);
            if (version >= 4) {
                writer.writeZeros(6);
            }
        }
        if (data != null) {
            writer.writeRaw(data, 0, dataLength);
        }
        if (options != 0) {
            writer.writeShort(options);
        }
        // lastValue is sent only when describe is set. It goes before the index values in older
        // layouts and after them in newer ones, mirroring where offset and count went.
        if (version == 0) {
            if (describe && connection.serverVersion < 1000000000L) {
                writer.writeVariableLong(lastValue);
            }
        }
        else if (describe && version < 3) {
            writer.writeVariableLong(lastValue);
        }
        if (indexes != null) {
            for (int i = 0; i < indexes.length; i++) {
                writer.writeInt(indexes[i]);
            }
        }
        if (version == 0) {
            if (describe && connection.serverVersion >= 1000000000L) {
                writer.writeVariableLong(lastValue);
            }
        }
        else if (describe && version >= 3) {
            writer.writeVariableLong(lastValue);
        }
    }

    @Override
    public void read(PacketReader reader) throws NetException, SQLException
    {
        // The reply is read into the same data array, overwriting its first dataLength bytes, so
        // the request bytes are gone after this call.
        if (data != null) {
            reader.readBytesAcrossPackets(data, 0, dataLength);
        }
        // Each trailing field is present only if the matching request field asked for it: options
        // when nonzero, lastValue when describe is set, status when returnFlag is set.
        if (options != 0) {
            options = reader.readB2();
        }
        if (describe) {
            lastValue = reader.readS8();
        }
        if (returnFlag) {
            status = reader.readB2();
        }
    }
}
