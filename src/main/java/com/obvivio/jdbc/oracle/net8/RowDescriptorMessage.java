/*
 * Reads a type 11 descriptor that precedes row data. It holds a column count, a row count split
 * over two fields, four ignored two-byte fields, and then one flag byte per counted entry. Each
 * flag byte is applied as override flags to the bind values of the linked RowDataMessage.
 */
package com.obvivio.jdbc.oracle.net8;

import com.obvivio.jdbc.oracle.BindValue;
import com.obvivio.oracleutil.NetException;

import java.sql.SQLException;

public class RowDescriptorMessage extends NetMessage
{
    private static String footprint = "$Revision: #1 $";
    private RowDataMessage rowData;
    public int columnCount;
    public int rowCount;

    public RowDescriptorMessage(RowDataMessage rowData) {
        super.messageType = 11;
        this.rowData = rowData;
    }

    @Override
    public void write(NetDataWriter writer) throws NetException
    {
    }

    @Override
    public void read(PacketReader reader) throws NetException, SQLException
    {
        columnCount = reader.readByte();
        int rows = reader.readB2();
        // The second field is shifted by 8 and added: rows 5 and a high part of 1 give 5 + 256 =
        // 261.
        rowCount = (rows + (reader.readB2() << 8));
        reader.readB2();
        reader.readB2();
        reader.readB2();
        reader.readB2();
        BindValue[] cols = null;
        if (rowData != null) {
            cols = rowData.getRowData().values;
        }
        // Every byte is consumed to keep the stream aligned, but only the first cols.length are
        // applied; with no linked message, all of them are dropped.
        for (int i = 0; i < rowCount; i++) {
            byte value = reader.readByte();
            if (cols != null && i < cols.length) {
                cols[i].setOverrideFlags(value);
            }
        }
    }
}
