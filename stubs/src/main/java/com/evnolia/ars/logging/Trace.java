package com.evnolia.ars.logging;

import com.hp.svctools.LoggerRegistry;

import java.util.logging.Logger;

/**
 * Stand-in for the host server's tracers (the host is not part of this project): a tracer is the
 * java.util.logging logger "com.evnolia.ars.&lt;name&gt;", below the system log's.
 */
public class Trace
{
	public static Logger getTracer(String name)
	{
		return LoggerRegistry.getLogger(SystemLog.logger.getName() + "." + name);
	}
}
