package com.ireasoning.protocol.snmp;

/**
 * Replaces SnmpVarBind of the commercial com.ireasoning SNMP library, which no registry serves:
 * an OID and its value.
 */
public class SnmpVarBind
{
	private SnmpOID m_name;
	private SnmpDataType m_value;

	public SnmpVarBind(SnmpOID name, SnmpDataType value)
	{
		m_name = name;
		m_value = value;
	}

	public SnmpOID getName()
	{
		return m_name;
	}

	public SnmpDataType getValue()
	{
		return m_value;
	}
}
