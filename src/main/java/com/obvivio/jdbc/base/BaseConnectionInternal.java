/*
 * Lets code holding a plain Connection reach the driver's own connection, its bulk-load object and
 * a client time-zone setting.
 */
package com.obvivio.jdbc.base;

import com.obvivio.jdbc.extensions.DDBulkLoad;

import java.sql.Connection;
import java.sql.SQLException;

public interface BaseConnectionInternal {

    static final String footprint = "$Revision: #2 $";

    public Connection getConnection() throws SQLException;

    public DDBulkLoad getBulkLoad() throws SQLException;

	public void setD2CClientTimeZone(String timeZoneId) throws SQLException;
}
