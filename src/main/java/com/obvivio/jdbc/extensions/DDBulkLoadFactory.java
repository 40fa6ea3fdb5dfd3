/*
 * Hands out the bulk-load object of a driver connection. getInstance checks the connection in
 * order (null, closed, not a BaseConnectionInternal) and returns its getBulkLoad() result, or
 * throws an SQLException with SQLState HY000 whose vendor code is the chosen message id.
 */
package com.obvivio.jdbc.extensions;

import com.obvivio.jdbc.base.BaseConnectionInternal;
import com.obvivio.jdbc.oraclebase.BaseMessages;

import java.sql.Connection;
import java.sql.SQLException;

public final class DDBulkLoadFactory
{
    public static final DDBulkLoad getInstance(Connection conn)
	throws SQLException
    {
	// message id of the error to report, 0 when the connection is usable
	int msgCode = 0;
	
        if (conn == null) 
        {
            msgCode= 6164;
        }
        else if (conn.isClosed())
        {
            msgCode=6166;
        }
        else if (!(conn instanceof BaseConnectionInternal))
        {
            msgCode=6165; 
        }

        if (msgCode==0)
            return ((BaseConnectionInternal) conn).getBulkLoad();
	
	BaseMessages msgs = new BaseMessages();
	throw new SQLException(msgs.getMessage(msgCode,null,false),"HY000",msgCode);
    }
}
