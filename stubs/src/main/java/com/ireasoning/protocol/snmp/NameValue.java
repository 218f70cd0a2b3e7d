package com.ireasoning.protocol.snmp;

/**
 * Replaces NameValue of the commercial com.ireasoning SNMP library, which no registry serves:
 * a MIB name and a value.
 */
public class NameValue
{
	private String m_name;
	private String m_value;

	public NameValue(String name, String value)
	{
		m_name = name;
		m_value = value;
	}

	public String getName()
	{
		return m_name;
	}

	public String getValue()
	{
		return m_value;
	}
}
