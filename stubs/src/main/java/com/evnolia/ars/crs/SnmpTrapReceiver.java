package com.evnolia.ars.crs;

/**
 * Stand-in for the host server's trap subscriber interface (the host is not part of this
 * project): what the SNMP detector calls on a subscriber.
 */
public interface SnmpTrapReceiver
{
	/**
	 * @param srcip the sender's address
	 * @param host the sender's resolved name, "unknown host" when it has none
	 * @param ip the agent address the trap carries
	 * @param enterpriseOID dotted, with a leading dot
	 * @param varBinds "oid=value", the OIDs without a leading dot
	 */
	public void receiveTrap(String srcip, String host, String ip, String community, String enterpriseOID,
		int genericType, int specificType, int timeStamp, String[] varBinds) throws Exception;

	/** the detector has stopped */
	public void listenerStopped();
}
