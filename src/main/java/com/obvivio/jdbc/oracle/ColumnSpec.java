package com.obvivio.jdbc.oracle;

import com.obvivio.jdbc.oraclebase.ColumnDescriptor;
import com.obvivio.oracleutil.CharacterConverter;

import java.util.Properties;

/**
 * Exposes column metadata through ColumnDescriptor. getSqlType returns the inherited sqlCode, and
 * getConverter ignores its properties and returns typeInfo, which may be null.
 */
public class ColumnSpec extends TypeDescriptor implements ColumnDescriptor {
    private static String footprint = "$Revision: #1 $";
    public int byteLength;
    public int charLength;
    public short precision;
    public short scale;
    public boolean isNullable;
    public CharacterConverter typeInfo;
    public int flags;

    public int getScale() {
        return this.scale;
    }

    public int getSqlType() {
        return super.sqlCode;
    }

    public int getPrecision() {
        return this.precision;
    }

    public CharacterConverter getConverter(final Properties properties) {
        return this.typeInfo;
    }
}
