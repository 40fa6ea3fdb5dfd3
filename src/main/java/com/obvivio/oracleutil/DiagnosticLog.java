package com.obvivio.oracleutil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Internal consistency checks and diagnostics of the driver, logged to the java.util.logging
 * logger "com.obvivio.oracleutil". A failed check is also an assertion error when Java
 * assertions are enabled for this class (-ea), so tests stop at it while production goes on.
 */
public final class DiagnosticLog
{
	private static final Logger LOGGER = Logger.getLogger("com.obvivio.oracleutil");

	private DiagnosticLog()
	{
	}

	/** Reports message as a failed check when condition is false. */
	public static void check(String message, boolean condition)
	{
		if (!condition)
		{
			LOGGER.log(Level.SEVERE, "Check failed: " + message);
			assert false : message;
		}
	}

	/** Logs message as a diagnostic when condition is false; never fails. */
	public static void log(String message, boolean condition)
	{
		if (!condition)
			LOGGER.log(Level.WARNING, message);
	}
}
