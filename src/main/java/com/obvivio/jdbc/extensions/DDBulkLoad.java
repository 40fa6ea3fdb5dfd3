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

    /** Bitmask that controls the load (0x80 keeps the server cursor between loads). */
    public void setBulkLoadOptions(long options);

    public long getBulkLoadOptions();

    /** Rows sent per round trip; 0 lets the loader choose from the row size. */
    public void setBatchSize(long rows);

    /** Stops the load after this many rows; -1 means all rows. */
    public void setMaxRows(long maxRows);

    /** Seconds a round trip may take; 0 means no limit. */
    public void setTimeout(long seconds);

    /** Sends every row of source into the table and returns the number of rows loaded. */
    public long load(java.sql.ResultSet source) throws java.sql.SQLException;

    /** Warnings of the loads so far (rows that failed, limits reached), or null. */
    public java.sql.SQLWarning getWarnings();

    public void clearWarnings();

    /** Ends the use of the loader: drops the source rows of the last load. */
    public void close();
}
