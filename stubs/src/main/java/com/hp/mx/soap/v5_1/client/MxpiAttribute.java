package com.hp.mx.soap.v5_1.client;

/**
 * Stand-in for MxpiAttribute of the management server's generated SOAP client, which no registry
 * serves: one attribute of a node, a name and its value.
 */
public class MxpiAttribute
{
	private String m_name;
	private String m_value;

	public MxpiAttribute(String name, String value)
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
