package com.hp.mx.soap.v5_1.client;

/**
 * Stand-in for MxpiFilterOperationEquals of the management server's generated SOAP client, which
 * no registry serves: a node passes when it has the attribute with exactly that value.
 */
public class MxpiFilterOperationEquals extends MxpiFilterOperation
{
	private String m_name;
	private String m_value;

	public MxpiFilterOperationEquals(String name, String value)
	{
		m_name = name;
		m_value = value;
	}

	boolean matches(MxpiEZNode node)
	{
		for (MxpiAttribute attribute : node.getAttributes())
			if (attribute.getName().equals(m_name) && attribute.getValue().equals(m_value))
				return true;
		return false;
	}
}
