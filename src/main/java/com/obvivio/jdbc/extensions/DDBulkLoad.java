package com.obvivio.jdbc.extensions;

/**
 * The bulk loader that DDBulkLoadFactory hands out for a connection.
 */
public interface DDBulkLoad
{
    /** The table the rows go into, as [schema.]table. */
    public void setTableName(String tableName);

    public String getTableName();

    /** How many rows may fail before the load stops; -1 means no limit. */
    public void setErrorTolerance(long errorTolerance);

    public long getErrorTolerance();

    /**
     * Bitmask that controls the load (0x80 keeps the server cursor between loads); starts as the
     * connection property bulkLoadOptions.
     */
    public void setBulkLoadOptions(long options);

    public long getBulkLoadOptions();

    /** Sends every row of source into the table and returns the number of rows loaded. */
    public long load(java.sql.ResultSet source) throws java.sql.SQLException;

    /** Warnings of the loads so far (rows that failed, limits reached), or null. */
    public java.sql.SQLWarning getWarnings();

    public void clearWarnings();
}
