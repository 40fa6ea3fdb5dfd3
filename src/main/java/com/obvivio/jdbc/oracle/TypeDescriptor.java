package com.obvivio.jdbc.oracle;

/**
 * Holds type metadata. Subclasses set the collection and object flags and the SQL type.
 */
public class TypeDescriptor {
    private static String footprint = "$Revision: #1 $";
    public String className;
    public String typeName;
    public String baseTypeName;
    public int sqlType;
    public String schemaName;
    public String jdbcName;
    public byte[] typeOid;
    public boolean isCollection;
    public boolean isObject;
    public String attributeName;
}
