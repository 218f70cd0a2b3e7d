package com.outbackinc.services.protocol.snmp;

import java.io.IOException;

/**
 * Replaces SnmpLocalInterfaces of the commercial com.outbackinc SNMP library, which no registry
 * serves: the way to this process's SNMP service.
 */
public class SnmpLocalInterfaces
{
	private static SnmpService s_service = null;

	/** @return the service, made on first use; it needs no agent to be running */
	public static synchronized SnmpService getService() throws IOException
	{
		if (s_service == null)
			s_service = new SnmpService();
		return s_service;
	}
}
