package com.obvivio.jdbc.extensions;

/**
 * The bulk loader that DDBulkLoadFactory hands out for a connection.
 */
public interface DDBulkLoad
{
    /** The table the rows go into, as [schema.]table. */
    public void setTableName(String tableName);

    /** How many rows may fail before the load stops; -1 means no limit. */
    public void setErrorTolerance(long errorTolerance);

    /** Sends every row of source into the table and returns the number of rows loaded. */
    public long load(java.sql.ResultSet source) throws java.sql.SQLException;

    /**
     * Warnings of the loads so far (error tolerance exceeded, row limit reached), or null; rows
     * that failed within the error tolerance give no warning.
     */
    public java.sql.SQLWarning getWarnings();
}
