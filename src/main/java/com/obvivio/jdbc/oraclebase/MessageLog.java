package com.obvivio.jdbc.oraclebase;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A connection's log of notices by message id (things that do not stop the connection and
 * are not reported to the application as warnings), written to java.util.logging.
 */
public class MessageLog
{
	private static final Logger LOGGER = Logger.getLogger("com.obvivio.jdbc.oracle");
	private final BaseMessages messages = new BaseMessages();

	public void log(int id)
	{
		log(id, null);
	}

	public void log(int id, String[] args)
	{
		if (LOGGER.isLoggable(Level.INFO))
			LOGGER.info(messages.getMessage(id, args, true));
	}
}
