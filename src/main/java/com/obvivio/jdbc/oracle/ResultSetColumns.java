package com.obvivio.jdbc.oracle;

import com.obvivio.jdbc.oraclebase.BaseConnection;
import com.obvivio.jdbc.oraclebase.DataValue;
import com.obvivio.jdbc.oraclebase.ResultSetBase;
import com.obvivio.jdbc.oraclebase.ResultSetImpl;

import java.sql.SQLException;

/**
 * Column values of a structured row, sized from the row definition's attribute list.
 */
public class ResultSetColumns extends ResultSetBase
{
    private static String footprint =  "$Revision: #1 $";
    public DataValue[] values;
    StructType definition;

    public ResultSetColumns(StructType paramRowDefinition, boolean paramIsNull, BaseConnection paramBaseConnection)
    {
        this.definition = paramRowDefinition;
        // A null row keeps values null, so getColumnCount reports 0 and getColumn must not be
        // called on it.
        if (paramIsNull)
            this.isNull = true;
        else
            this.values = new DataValue[paramRowDefinition.attributes.size()];
        this.typeCode = 23;
        setConnection(paramBaseConnection);
    }

    @Override
    public int getColumnType(int paramIndex)
    {
        return ((TypeDescriptor)this.definition.attributes.get(paramIndex)).sqlType;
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
    public DataValue getColumn(int paramIndex) throws SQLException
    {
        return this.values[paramIndex];
    }

    @Override
    public String getQualifiedName()
    {
        // Joins schema and type with a dot, e.g. HR and ADDR give HR.ADDR.
        return this.definition.schemaName + "." + this.definition.typeName;
    }
}
