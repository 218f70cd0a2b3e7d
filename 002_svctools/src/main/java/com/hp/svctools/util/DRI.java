package com.hp.svctools.util;

/**
 * Run-time settings of the service tools, read from the system properties (-Dname=value).
 */
public class DRI
{
	/**
	 * @return the value of the setting, or null when it is not set.
	 */
	public static String getProperty(String name)
	{
		return System.getProperty(name);
	}
}
