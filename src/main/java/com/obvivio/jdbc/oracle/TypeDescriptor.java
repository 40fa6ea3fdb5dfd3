package com.obvivio.jdbc.oracle;

/**
 * Holds type metadata. Subclasses set the array and struct flags and the SQL code.
 */
public class TypeDescriptor {
    private static String footprint = "$Revision: #1 $";
    public String javaClassName;
    public String typeName;
    public String sqlTypeName;
    public int sqlCode;
    protected String schemaName;
    public String jdbcName;
    public byte[] typeBytes;
    public boolean isArray;
    public boolean isStruct;
}
