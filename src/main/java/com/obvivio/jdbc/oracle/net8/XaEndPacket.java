/*
 * Writes request 104 for an Xid. The body holds the operation, a data flag and length, the format
 * id, the id lengths, timeout and flags, any data, a version-dependent zero int, and then both id
 * arrays padded to 128 bytes. setTransaction must run before write, because xid is dereferenced
 * there. read stores the single four-byte reply value in returnCode.
 */
package com.obvivio.jdbc.oracle.net8;

import com.obvivio.jdbc.oracle.OracleImplConnection;
import com.obvivio.oracleutil.NetException;

import java.sql.SQLException;

import javax.transaction.xa.Xid;

/**
 * Request 104; returnCode stays -1 until read.
 */
public class XaEndPacket extends CommandRequest {
    private static String footprint = "$Revision: #2 $";
    private byte operation;
    private byte data[];
    private Xid xid;
    public int returnCode;
    private int timeout;
    private int flags;
    private OracleImplConnection connection;

    public XaEndPacket(OracleImplConnection connection) {
        returnCode = -1;
        timeout = 60;
        messageType = 3;
        functionCode = 104;
        this.connection = connection;
    }

    public void setTransaction(byte operation, int timeout, int flags, byte data[], Xid xid) {
        this.operation = operation;
        this.timeout = timeout;
        this.flags = flags;
        this.data = data;
        this.xid = xid;
    }

    @Override
    public void write(NetDataWriter writer) throws NetException {
        writer.writeShort(operation);
        // Operation 5 sends flag 0 and length 0 and never writes data, whatever data holds. Other
        // operations send data only when it is non-null.
        if (operation == 5)
            writer.writeByte((byte)0);
        else
            writer.writeByte((byte)1);
        if (operation == 5 ||
            data == null) {
            writer.writeInt(0);
        } else {
            writer.writeInt(data.length);
        }
        writer.writeInt(xid.getFormatId());
        byte globalTransactionId[] = xid.getGlobalTransactionId();
        byte branchQualifier[] = xid.getBranchQualifier();
        writer.writeInt(globalTransactionId.length);
        writer.writeInt(branchQualifier.length);
        writer.writeByte((byte)1);
        writer.writeInt(128);
        writer.writeInt(timeout);
        writer.writeInt(flags);
        writer.writeByte((byte)1);
        if (operation != 5 &&
            data != null)
            writer.writeRaw(data, 0, data.length);
        // A zero int is added when authVersion is 0 and serverVersion is at least 1002000000, or
        // when authVersion is 4 or more.
        if (connection.authVersion == 0) {
            if (connection.serverVersion >= 1002000000L)
                writer.writeInt(0);
        }
        else if (connection.authVersion >= 4)
            writer.writeInt(0);
        writer.writeRaw(globalTransactionId, 0, globalTransactionId.length);
        writer.writeRaw(branchQualifier, 0, branchQualifier.length);
        // Pad the transaction id and branch qualifier to 128 bytes
        int padding = 128 - (globalTransactionId.length + branchQualifier.length);
        // Ids of 64 and 16 bytes get 128 - 80 = 48 zeros; ids totalling 128 bytes or more get
        // none.
        if (padding > 0)
            writer.writeZeros(padding);
    }

    @Override
    public void read(PacketReader reader) throws NetException, SQLException {
        returnCode = reader.readB4();
    }
}
