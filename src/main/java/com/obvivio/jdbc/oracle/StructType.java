package com.obvivio.jdbc.oracle;

import java.util.ArrayList;

/**
 * Describes an object type. attributes starts as an empty list rather than null.
 */
public class StructType extends TypeDescriptor {
    private static String footprint = "$Revision: #1 $";
    public ArrayList attributes;

    public StructType() {
        this.isStruct = true;
        this.isArray = false;
        this.sqlCode = 2002;
        this.javaClassName = "java.sql.Struct";
        this.sqlTypeName = "OBJECT";
        this.attributes = new ArrayList<Object>();
    }
}
