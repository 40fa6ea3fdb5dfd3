package com.obvivio.jdbc.oraclebase;

import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The connection properties of one connection: property name to String value, names compared
 * without regard to case.
 */
public class ConnectionProperties
{
	private final TreeMap<String, String> values = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

	public ConnectionProperties()
	{
	}

	/**
	 * Takes every String-valued entry of the given properties (defaults included).
	 */
	public ConnectionProperties(Properties info)
	{
		if (info != null)
			for (String name : info.stringPropertyNames())
				setProperty(name, info.getProperty(name));
	}

	/**
	 * The value of the property, or null when it is not set.
	 */
	public String getProperty(String name)
	{
		return values.get(name);
	}

	/**
	 * Sets the property; a null value removes it.
	 */
	public void setProperty(String name, String value)
	{
		if (value == null)
			values.remove(name);
		else
			values.put(name, value);
	}

	/**
	 * The user name, or null when none is given.
	 */
	public char[] getUser()
	{
		return toChars(getProperty("user"));
	}

	/**
	 * A fresh copy of the password, or null when none is given; the caller may clear it.
	 */
	public char[] getPassword()
	{
		return toChars(getProperty("password"));
	}

	/**
	 * A fresh copy of the password to change to at logon (newPassword), or null.
	 */
	public char[] getNewPassword()
	{
		return toChars(getProperty("newPassword"));
	}

	/**
	 * True when the connection must log on with a user id and password; nothing requires it, so
	 * false.
	 */
	public boolean isUserIdPasswordRequired()
	{
		return false;
	}

	/**
	 * The properties as java.util.Properties, with the names in upper case (so a lookup such as
	 * getProperty("HOSTNAMEINCERTIFICATE") finds hostNameInCertificate whatever case it was set in).
	 */
	public Properties getProperties()
	{
		Properties props = new Properties();
		for (Map.Entry<String, String> e : values.entrySet())
			props.setProperty(e.getKey().toUpperCase(Locale.ROOT), e.getValue());
		return props;
	}

	private static char[] toChars(String value)
	{
		return value == null ? null : value.toCharArray();
	}
}
