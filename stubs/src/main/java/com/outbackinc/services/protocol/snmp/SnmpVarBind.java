package com.outbackinc.services.protocol.snmp;

/**
 * Replaces SnmpVarBind of the commercial com.outbackinc SNMP library, which no registry serves:
 * one answered OID, with its BER type code and its value as a Java object (Integer or Long for
 * numbers, raw ticks for TimeTicks, byte[] for OCTET STRING and Opaque, a dotted String for an
 * OID, InetAddress for IpAddress).
 */
public class SnmpVarBind
{
	private String m_name;
	private int m_type;
	private Object m_value;

	SnmpVarBind(String name, int type, Object value)
	{
		m_name = name;
		m_type = type;
		m_value = value;
	}

	/** @return the OID as it was ordered */
	public String getName()
	{
		return m_name;
	}

	public int getType()
	{
		return m_type;
	}

	public Object getValue()
	{
		return m_value;
	}
}
