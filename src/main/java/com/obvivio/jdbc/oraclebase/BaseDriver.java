package com.obvivio.jdbc.oraclebase;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The java.sql.Driver of the driver; URLs have the form
 * jdbc:obvivio:oracle://host[:port][;property=value]...
 */
public abstract class BaseDriver implements Driver
{
	public static final String DRIVER_NAME = "Obvivio JDBC driver for Oracle";
	public static final String URL_PREFIX = "jdbc:obvivio:oracle://";
	static final int MAJOR_VERSION = 1;
	static final int MINOR_VERSION = 0;

	protected static void registerDriver(Driver driver)
	{
		try {
			DriverManager.registerDriver(driver);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	protected static void printDriverInfo(Driver driver)
	{
		System.out.println(DRIVER_NAME + " " + driver.getMajorVersion() + "." + driver.getMinorVersion());
	}

	public boolean acceptsURL(String url)
	{
		return url != null && url.regionMatches(true, 0, URL_PREFIX, 0, URL_PREFIX.length())
		    && url.length() > URL_PREFIX.length();
	}

	public Connection connect(String url, Properties info) throws SQLException
	{
		if (!acceptsURL(url))
			return null;
		throw new SQLFeatureNotSupportedException();
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
	{
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion()
	{
		return MAJOR_VERSION;
	}

	public int getMinorVersion()
	{
		return MINOR_VERSION;
	}

	public boolean jdbcCompliant()
	{
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		throw new SQLFeatureNotSupportedException();
	}
}
