package com.obvivio.jdbc.oracle;

import com.obvivio.jdbc.oraclebase.ColumnDescriptor;
import com.obvivio.oracleutil.CharacterConverter;

import java.util.Properties;

/**
 * Exposes column metadata through ColumnDescriptor. getSqlType returns the inherited sqlType, and
 * getConverter ignores its properties and returns characterSet, which may be null.
 */
public class ColumnSpec extends TypeDescriptor implements ColumnDescriptor {
    private static String footprint = "$Revision: #1 $";
    public int maxByteLength;
    public int length;
    public short precision;
    public short scale;
    public boolean isNational;
    public CharacterConverter characterSet;
    public int oracleTypeCode;

    public int getScale() {
        return this.scale;
    }

    public int getSqlType() {
        return super.sqlType;
    }

    public int getPrecision() {
        return this.precision;
    }

    public CharacterConverter getConverter(final Properties properties) {
        return this.characterSet;
    }
}
