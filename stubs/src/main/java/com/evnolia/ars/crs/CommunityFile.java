package com.evnolia.ars.crs;

import com.evnolia.ars.ARSException;
import com.evnolia.ars.settings.Settings;

/**
 * Stand-in for the host server's community file (the host is not part of this project): the
 * SNMP read community of each machine, from the settings COMMUNITY_&lt;ip&gt;.
 */
public class CommunityFile
{
	/**
	 * @return the community the settings give the IP, else the trap's community when it is not
	 *         empty, else "public"
	 */
	public String getCommunity(String ip, String trapCommunity)
	{
		try
		{
			return Settings.get("COMMUNITY_" + ip).getStringValue();
		}
		catch (ARSException e)
		{
			return (trapCommunity == null || trapCommunity.length() == 0) ? "public" : trapCommunity;
		}
	}
}
