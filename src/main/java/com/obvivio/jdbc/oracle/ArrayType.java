package com.obvivio.jdbc.oracle;

/**
 * Describes a collection type. elementType is left null here.
 */
public class ArrayType extends TypeDescriptor {
    private static String footprint = "$Revision: #1 $";
    public TypeDescriptor elementType;

    public ArrayType() {
        this.isArray = true;
        this.isStruct = false;
        this.sqlCode = 2003;
        this.sqlTypeName = "ARRAY";
        this.javaClassName = "java.sql.Array";
    }
}
