package com.obvivio.jdbc.oraclebase;

import java.sql.DriverPropertyInfo;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Collects the descriptions of a driver's connection properties for Driver.getPropertyInfo.
 */
public class PropertyInfoList
{
	private final Properties given;
	private final ArrayList<DriverPropertyInfo> list = new ArrayList<DriverPropertyInfo>();

	public PropertyInfoList()
	{
		this(null);
	}

	/**
	 * The values in given (looked up without regard to case) replace the defaults.
	 */
	public PropertyInfoList(Properties given)
	{
		this.given = given;
	}

	public void addProperty(String name, String description, String defaultValue, String[] choices,
		boolean required)
	{
		DriverPropertyInfo info = new DriverPropertyInfo(name, valueOf(name, defaultValue));
		info.description = description;
		info.choices = choices;
		info.required = required;
		list.add(info);
	}

	public DriverPropertyInfo[] getPropertyInfo()
	{
		return list.toArray(new DriverPropertyInfo[list.size()]);
	}

	private String valueOf(String name, String defaultValue)
	{
		if (given != null)
			for (String key : given.stringPropertyNames())
				if (key.equalsIgnoreCase(name))
					return given.getProperty(key);
		return defaultValue;
	}
}
