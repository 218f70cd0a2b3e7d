package com.hp.mx.soap.v5_1.client;

/**
 * Stand-in for MxpiEZNode of the management server's generated SOAP client, which no registry
 * serves: a node the server knows, with its name, guid, host name and attributes.
 */
public class MxpiEZNode
{
	private String m_name;
	private String m_guid;
	private String m_hostname;
	private MxpiAttribute[] m_attributes = new MxpiAttribute[0];

	public String getName()
	{
		return m_name;
	}

	public void setName(String name)
	{
		m_name = name;
	}

	public String getGuid()
	{
		return m_guid;
	}

	public void setGuid(String guid)
	{
		m_guid = guid;
	}

	public String getHostname()
	{
		return m_hostname;
	}

	public void setHostname(String hostname)
	{
		m_hostname = hostname;
	}

	public MxpiAttribute[] getAttributes()
	{
		return m_attributes;
	}

	public void setAttributes(MxpiAttribute[] attributes)
	{
		m_attributes = attributes;
	}
}
