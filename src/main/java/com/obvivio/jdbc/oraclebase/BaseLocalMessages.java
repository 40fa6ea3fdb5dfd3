package com.obvivio.jdbc.oraclebase;

/**
 * The messages of one driver; a driver's subclass may add its own, all lookup is inherited.
 */
public class BaseLocalMessages extends BaseMessages
{
}
