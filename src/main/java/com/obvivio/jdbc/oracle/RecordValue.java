package com.obvivio.jdbc.oracle;

import com.obvivio.jdbc.oraclebase.ArrayImpl;
import com.obvivio.jdbc.oraclebase.BaseConnection;
import com.obvivio.jdbc.oraclebase.ConversionContext;
import com.obvivio.jdbc.oraclebase.DataValue;

import java.sql.SQLException;
import java.sql.Types;

/**
 * A collection value: the element values of one collection of the type in definition. As a value
 * it reads as a java.sql.Array.
 */
public class RecordValue extends DataValue {
    private static String footprint = "$Revision: #1 $";
    public ArrayType definition;
    public DataValue[] values;

    /**
     * A negative count makes a null collection, which has no element array.
     */
    public RecordValue(ArrayType definition, int count, BaseConnection connection) {
        super(connection, DataValue.TYPE_ARRAY);
        this.definition = definition;
        this.isNull = count < 0;
        this.values = count < 0 ? null : new DataValue[count];
    }

    @Override
    public int getSqlType() {
        return Types.ARRAY;
    }

    @Override
    public DataValue getRecord(int typeCode, ConversionContext ctx) throws SQLException {
        return this.isNull ? null : this;
    }

    @Override
    public Object getObject(int maxLength, int maxCharLength, int scale, BaseConnection conn, ConversionContext ctx) throws SQLException {
        if (this.isNull) {
            return null;
        }
        return new ArrayImpl(conn != null ? conn : this.connection, this);
    }
}
