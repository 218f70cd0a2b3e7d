package com.evnolia.ars.logging;

import com.hp.svctools.LoggerRegistry;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the host server's system log (the host is not part of this project), over
 * java.util.logging: logger "com.evnolia.ars". A message id, where given, leads the line.
 */
public class SystemLog
{
	public static Logger logger = LoggerRegistry.getLogger("com.evnolia.ars");

	public static void error(String msg)
	{
		logger.severe(msg);
	}

	public static void error(Exception e)
	{
		logger.log(Level.SEVERE, e.toString(), e);
	}

	public static void error(String messageId, String msg)
	{
		logger.severe(messageId + " " + msg);
	}

	public static void error(String messageId, String msg, Exception e)
	{
		logger.log(Level.SEVERE, messageId + " " + msg + " " + e, e);
	}

	public static void warn(String msg)
	{
		logger.warning(msg);
	}

	public static void info(String msg)
	{
		logger.info(msg);
	}

	public static void info(String messageId, String msg)
	{
		logger.info(messageId + " " + msg);
	}
}
