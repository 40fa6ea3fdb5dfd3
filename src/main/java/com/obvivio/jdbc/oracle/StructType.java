/*
 * Describes a SQL STRUCT type, flagged as an object and not a collection, starting with an empty
 * attributes list for callers to fill.
 */
package com.obvivio.jdbc.oracle;

import java.util.ArrayList;

public class StructType extends TypeDescriptor {
    private static String footprint = "$Revision: #1 $";
    public ArrayList attributes;

    public StructType() {
        this.isObject = true;
        this.isCollection = false;
        this.sqlType = java.sql.Types.STRUCT;
        this.className = "java.sql.Struct";
        this.baseTypeName = "OBJECT";
        this.attributes = new ArrayList<Object>();
    }
}
