package com.obvivio.jdbc.oraclebase;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * The driver's message texts by id, read from messages.properties beside this class; {0}-style
 * arguments are filled in.
 */
public class BaseMessages
{
	private static final Properties texts = new Properties();

	static {
		try (InputStream in = BaseMessages.class.getResourceAsStream("messages.properties")) {
			texts.load(in);
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * The text of message id with args filled in; withId puts the id in front, as "[id] text".
	 */
	public String getMessage(int id, String[] args, boolean withId)
	{
		String text = texts.getProperty(Integer.toString(id));
		if (text == null)
			text = texts.getProperty("unknown");
		String message = new MessageFormat(text).format(args == null ? new Object[0] : args);
		return withId ? "[" + id + "] " + message : message;
	}
}
