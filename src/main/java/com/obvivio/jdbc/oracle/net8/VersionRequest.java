package com.obvivio.jdbc.oracle.net8;

import com.obvivio.oracleutil.NetException;

import java.sql.SQLException;

public class VersionRequest extends CommandRequest
{
    private static String footprint = "$Revision: #1 $";
    public int majorVersion = 0;
    public int minorVersion = 0;

    public VersionRequest(String major, String minor) {
        messageType = 17;
        super.functionCode = 107;
        majorVersion = Integer.parseInt(major);
        minorVersion = Integer.parseInt(minor);
    }

    @Override
    public void write(NetDataWriter writer)
            throws NetException {
        writer.writeInt(majorVersion);
        writer.writeInt(minorVersion);
        writer.writeInt(1);
    }

    @Override
    public void read(PacketReader reader)
            throws NetException, SQLException {
    }
}
