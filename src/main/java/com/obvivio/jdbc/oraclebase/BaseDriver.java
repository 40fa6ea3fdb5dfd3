package com.obvivio.jdbc.oraclebase;

import com.obvivio.jdbc.oracle.OracleImplConnection;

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

	/**
	 * Connects and logs on. The URL's host, port and properties (the "uri" properties) go over
	 * the properties given in info, and so win over them; properties set nowhere take the defaults
	 * that describeProperties lists. The driver connection then checks the properties
	 * (validateConnectionProperties, prepareConnection), connects and logs on (initialize) and
	 * sets up the session (openSession).
	 */
	public Connection connect(String url, Properties info) throws SQLException
	{
		if (!acceptsURL(url))
			return null;
		ConversionContext exceptions = new ConversionContext();
		ConnectionProperties uri = parseUrl(url);
		ConnectionProperties actual = new ConnectionProperties(info);
		for (String name : uri.getProperties().stringPropertyNames())
			actual.setProperty(name, uri.getProperty(name));
		// Typed as the base, whose protected members this package reaches.
		OracleBaseConnection implConnection = new OracleImplConnection();
		PropertyInfoList defaults = new PropertyInfoList();
		implConnection.describeProperties(defaults);
		for (DriverPropertyInfo property : defaults.getPropertyInfo())
			if (actual.getProperty(property.name) == null && property.value != null && property.value.length() > 0)
				actual.setProperty(property.name, property.value);

		BaseConnection connection = new BaseConnection((OracleImplConnection) implConnection, actual, exceptions);
		connection.setUrl(url);
		implConnection.setup(connection, actual, exceptions);
		implConnection.validateConnectionProperties(uri, actual);
		implConnection.prepareConnection(actual, connection, exceptions);
		implConnection.initialize();
		try
		{
			implConnection.openSession();
		}
		catch (SQLException e)
		{
			implConnection.close();
			throw e;
		}
		return connection;
	}

	/**
	 * The URL's properties: serverName and portNumber from host[:port] (a host in brackets may
	 * hold colons), then each property=value after a semicolon.
	 */
	static ConnectionProperties parseUrl(String url)
	{
		ConnectionProperties props = new ConnectionProperties();
		String rest = url.substring(URL_PREFIX.length());
		int semicolon = rest.indexOf(';');
		String address = semicolon < 0 ? rest : rest.substring(0, semicolon);
		int colon = address.indexOf(':', Math.max(address.indexOf(']'), 0));
		String host = colon < 0 ? address : address.substring(0, colon);
		if (host.startsWith("[") && host.endsWith("]"))
			host = host.substring(1, host.length() - 1);
		if (host.length() > 0)
			props.setProperty("serverName", host);
		if (colon >= 0)
			props.setProperty("portNumber", address.substring(colon + 1));
		if (semicolon >= 0)
			for (String pair : rest.substring(semicolon + 1).split(";"))
			{
				int equals = pair.indexOf('=');
				String name = (equals < 0 ? pair : pair.substring(0, equals)).trim();
				if (name.length() > 0)
					props.setProperty(name, equals < 0 ? "" : pair.substring(equals + 1));
			}
		return props;
	}

	/**
	 * The driver's connection properties (describeProperties), with the values the URL and info
	 * give (the URL's winning) in place of the defaults.
	 */
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
	{
		Properties given = new Properties();
		if (info != null)
			for (String name : info.stringPropertyNames())
				given.setProperty(name, info.getProperty(name));
		if (acceptsURL(url))
			given.putAll(parseUrl(url).getProperties());
		PropertyInfoList list = new PropertyInfoList(given);
		OracleBaseConnection implConnection = new OracleImplConnection();
		implConnection.describeProperties(list);
		return list.getPropertyInfo();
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
