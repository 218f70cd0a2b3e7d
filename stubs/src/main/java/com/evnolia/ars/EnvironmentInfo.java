package com.evnolia.ars;

/**
 * Stand-in for the host server's environment (the host is not part of this project).
 */
public class EnvironmentInfo
{
	/** the root folder of the host and its plug-ins, absolute; set by CRSmain.main, else the working directory */
	public static String root = System.getProperty("user.dir");
}
