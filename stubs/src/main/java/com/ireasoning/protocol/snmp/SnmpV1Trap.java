package com.ireasoning.protocol.snmp;

/**
 * Replaces SnmpV1Trap of the commercial com.ireasoning SNMP library, which no registry serves:
 * the fields of an SNMPv1 trap and its varbinds.
 */
public class SnmpV1Trap
{
	private SnmpOID m_enterprise;
	private String m_ipAddress;
	private String m_community;
	private int m_generic;
	private int m_specific;
	private long m_timestamp;
	private SnmpVarBindList m_varBinds = new SnmpVarBindList();

	public SnmpV1Trap(SnmpOID enterprise)
	{
		m_enterprise = enterprise;
	}

	public SnmpOID getEnterprise() { return m_enterprise; }

	public String getIpAddress() { return m_ipAddress; }

	public void setIpAddress(String ipAddress) { m_ipAddress = ipAddress; }

	public String getCommunity() { return m_community; }

	public void setCommunity(String community) { m_community = community; }

	public int getGeneric() { return m_generic; }

	public void setGeneric(int generic) { m_generic = generic; }

	public int getSpecific() { return m_specific; }

	public void setSpecific(int specific) { m_specific = specific; }

	public long getTimestamp() { return m_timestamp; }

	public void setTimestamp(long timestamp) { m_timestamp = timestamp; }

	public SnmpVarBindList getVarBinds() { return m_varBinds; }

	public void setVarBinds(SnmpVarBindList varBinds) { m_varBinds = varBinds; }
}
