package com.ireasoning.protocol.snmp;

/**
 * Replaces SnmpTarget of the commercial com.ireasoning SNMP library, which no registry serves:
 * the agent (host and UDP port) and its communities.
 */
public class SnmpTarget
{
	String m_host;
	int m_port;
	String m_readCommunity;
	String m_writeCommunity;

	public SnmpTarget(String host, int port, String readCommunity, String writeCommunity)
	{
		m_host = host;
		m_port = port;
		m_readCommunity = readCommunity;
		m_writeCommunity = writeCommunity;
	}
}
