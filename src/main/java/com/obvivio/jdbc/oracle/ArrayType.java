/*
 * Describes a SQL ARRAY type, flagged as a collection and not an object; elementType holds its
 * elements' descriptor.
 */
package com.obvivio.jdbc.oracle;

public class ArrayType extends TypeDescriptor {
    private static String footprint = "$Revision: #1 $";
    public TypeDescriptor elementType;

    public ArrayType() {
        this.isCollection = true;
        this.isObject = false;
        this.sqlType = java.sql.Types.ARRAY;
        this.baseTypeName = "ARRAY";
        this.className = "java.sql.Array";
    }
}
