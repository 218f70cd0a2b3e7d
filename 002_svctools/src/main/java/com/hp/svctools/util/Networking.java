package com.hp.svctools.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Host names and addresses of this machine and of its peers.
 */
public class Networking
{
	private static Networking s_instance = null;

	public static synchronized Networking getNetworkingInstance()
	{
		if (s_instance == null)
			s_instance = new Networking();
		return s_instance;
	}

	/**
	 * @return the host name of this machine, or null when it cannot be found.
	 */
	public String getThisMachineHostName()
	{
		try
		{
			return InetAddress.getLocalHost().getHostName();
		}
		catch (UnknownHostException e)
		{
			return null;
		}
	}

	/**
	 * @return the short host name of a fully qualified name ("host.dom" gives "host"); an ip
	 *         address is answered unchanged.
	 */
	public static String parseHostName(String name)
	{
		if (name == null || isIp(name))
			return name;
		int dot = name.indexOf('.');
		return (dot > 0) ? name.substring(0, dot) : name;
	}

	/**
	 * True only for exactly four dot-separated parts that each parse as a non-negative decimal
	 * int.
	 */
	public static boolean isIp(String name)
	{
		if (name == null)
			return false;
		String[] parts = name.split("\\.", -1);
		if (parts.length != 4)
			return false;
		for (String part : parts)
		{
			try
			{
				if (Integer.parseInt(part, 10) < 0)
					return false;
			}
			catch (NumberFormatException e)
			{
				return false;
			}
		}
		return true;
	}
}
