/*
 * Wraps one shared java.util.logging logger named "AppBuilder": disable() silences it fully, and
 * logException() records a warning with the stack trace.
 */
package com.peldelin.u12111p16178;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The application's log.
 */
public class AppLog
{
	public static final Logger logger = Logger.getLogger("AppBuilder");

	public static void disable()
	{
		logger.setLevel(Level.OFF);
	}

	public static void logException(Exception e)
	{
		logger.log(Level.WARNING, e.toString(), e);
	}
}
