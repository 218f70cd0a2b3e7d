package com.hp.svctools.util;

/**
 * Facts about the Java runtime and the operating system it runs on.
 */
public class CheckJVMversion
{
	/**
	 * @return true when the JVM runs on Windows.
	 */
	public static boolean isOSwindows()
	{
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}
}
