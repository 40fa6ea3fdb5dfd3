package com.obvivio.jdbc.oracle;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reports driver warnings that have no statement to hold them (such as a dropped fractional
 * second in an escape) as log records of java.util.logging.
 */
public class WarningLogger {
	private static final Logger logger = Logger.getLogger("com.obvivio.jdbc.oracle"); //$NON-NLS-1$

	private static final OracleLocalMessages messages = new OracleLocalMessages();

	/**
	 * Logs the text of message id, as "[id] text", at level WARNING.
	 */
	public static void logWarning(int id) {
		if (logger.isLoggable(Level.WARNING)) {
			logger.log(Level.WARNING, messages.getMessage(id, null, true));
		}
	}
}
