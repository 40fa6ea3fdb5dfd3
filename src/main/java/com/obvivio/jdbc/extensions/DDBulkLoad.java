package com.obvivio.jdbc.extensions;

/**
 * The bulk loader that DDBulkLoadFactory hands out for a connection.
 */
public interface DDBulkLoad
{
}
