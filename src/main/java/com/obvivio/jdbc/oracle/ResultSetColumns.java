/*
 * Presents the attribute values of one structured value as a row of columns. The definition's
 * attribute list supplies the column count and SQL types, and values holds one DataValue per
 * attribute. createResultSet wraps this row in a ResultSetImpl.
 */
package com.obvivio.jdbc.oracle;

import com.obvivio.jdbc.oraclebase.BaseConnection;
import com.obvivio.jdbc.oraclebase.DataValue;
import com.obvivio.jdbc.oraclebase.ResultSetBase;
import com.obvivio.jdbc.oraclebase.ResultSetImpl;

import java.sql.SQLException;

public class ResultSetColumns extends ResultSetBase
{
    private static String footprint =  "$Revision: #1 $";
    public DataValue[] values;
    StructType definition;

    public ResultSetColumns(StructType definition, boolean isNull, BaseConnection connection)
    {
        this.definition = definition;
        // A null row keeps values null, so getColumnCount reports 0 and getColumn must not be
        // called on it.
        if (isNull)
            this.isNull = true;
        else
            this.values = new DataValue[definition.attributes.size()];
        this.typeCode = 23;
        setConnection(connection);
    }

    @Override
    public int getColumnType(int index)
    {
        // Reads the type from the definition, so it works even on a null row; the index is
        // zero-based.
        return ((TypeDescriptor)this.definition.attributes.get(index)).sqlType;
    }

    @Override
    public Object createResultSet() throws SQLException
    {
        return new ResultSetImpl(this.context, this);
    }

    @Override
    public int getColumnCount()
    {
        return this.values == null ? 0 : this.values.length;
    }

    @Override
    public DataValue getColumn(int index) throws SQLException
    {
        // The index is zero-based, and an entry is null until the public values array is filled.
        return this.values[index];
    }

    @Override
    public String getQualifiedName()
    {
        // Schema HR and type ADDR_T give HR.ADDR_T.
        return this.definition.schemaName + "." + this.definition.typeName;
    }
}
