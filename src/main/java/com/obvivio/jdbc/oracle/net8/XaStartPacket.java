/*
 * Writes request 103 for an Xid and reads back a return code and a byte array. The body carries
 * the operation, a data flag and length, the format id, the id lengths, recovery flags, timeout
 * and any data. Both id arrays follow, padded to 128 bytes, and from authVersion 5 the
 * connection's two optional texts. setTransaction must run before write, and read replaces data
 * with a new array that getData returns as is.
 */
package com.obvivio.jdbc.oracle.net8;

import com.obvivio.jdbc.oracle.OracleImplConnection;
import com.obvivio.oracleutil.NetException;

import java.sql.SQLException;

import javax.transaction.xa.Xid;

/**
 * Request 103; returnCode stays -1 and data stays null until read.
 */
public class XaStartPacket extends CommandRequest {
    private static String footprint = "$Revision: #2 $";
    private byte operation;
    private byte data[];
    private Xid xid;
    public int returnCode;
    private int timeout;
    private int recoveryFlags;
    OracleImplConnection connection;

    public XaStartPacket(OracleImplConnection connection) {
        returnCode = -1;
        timeout = 60;
        messageType = 3;
        functionCode = 103;
        this.connection = connection;
    }

    public void setTransaction(byte operation, int timeout, int recoveryFlags, Xid xid) {
        this.operation = operation;
        this.timeout = timeout;
        this.recoveryFlags = recoveryFlags;
        this.xid = xid;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public void write(NetDataWriter writer) throws NetException {
        boolean sendsData = false;
        writer.writeShort(operation);
        // Operation 1 sends flag 0, length 0 and no data. Any other operation sends data, so data
        // must be non-null, and only read assigns it.
        if (operation == 1) {
            writer.writeByte((byte)0);
            writer.writeInt(0);
        } else {
            writer.writeByte((byte)1);
            writer.writeInt(data.length);
            sendsData = true;
        }
        writer.writeInt(xid.getFormatId());
        byte globalTransactionId[] = xid.getGlobalTransactionId();
        byte branchQualifier[] = xid.getBranchQualifier();
        writer.writeInt(globalTransactionId.length);
        writer.writeInt(branchQualifier.length);
        writer.writeByte((byte)1);
        writer.writeInt(128);
        // Recovery flags come before timeout here, the reverse of the order XaEndPacket writes
        // them.
        writer.writeInt(recoveryFlags);
        writer.writeInt(timeout);
        writer.writeByte((byte)1);
        writer.writeByte((byte)1);
        writer.writeByte((byte)1);
        byte version = connection.authVersion;
        if (version >= 5) {
            // Each text gets a presence byte and its String length in chars, or 0 and 0 when it is
            // null. The texts themselves come after the padded ids and a zero byte.
            if (connection.xaPrimaryText != null) {
                writer.writeByte((byte)1);
                writer.writeInt(connection.xaPrimaryText.length());
            } else {
                writer.writeByte((byte)0);
                writer.writeInt(0);
            }
            if (connection.xaSecondaryText != null) {
                writer.writeByte((byte)1);
                writer.writeInt(connection.xaSecondaryText.length());
            } else {
                writer.writeByte((byte)0);
                writer.writeInt(0);
            }
        }
        if (sendsData)
            writer.writeRaw(data, 0, data.length);
        writer.writeRaw(globalTransactionId, 0, globalTransactionId.length);
        writer.writeRaw(branchQualifier, 0, branchQualifier.length);
        // Pad the transaction id and branch qualifier to 128 bytes
        int padding = 128 - (globalTransactionId.length + branchQualifier.length);
        // Ids of 64 and 16 bytes get 48 zeros; ids totalling 128 bytes or more get none.
        if (padding > 0)
            writer.writeZeros(padding);
        writer.writeByte((byte)0);
        if (version >= 5) {
            if (connection.xaPrimaryText != null)
                writer.writeString(connection.xaPrimaryText);
            if (connection.xaSecondaryText != null)
                writer.writeString(connection.xaSecondaryText);
        }
    }

    @Override
    public void read(PacketReader reader) throws NetException, SQLException {
        returnCode = reader.readB4();
        int length = reader.readB4();
        // The length from the reply sizes a fresh array before the bytes are read into it.
        data = new byte[length];
        reader.readBytesAcrossPackets(data, 0, length);
    }
}
