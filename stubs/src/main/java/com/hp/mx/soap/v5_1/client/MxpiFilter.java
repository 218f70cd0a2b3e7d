package com.hp.mx.soap.v5_1.client;

/**
 * Stand-in for MxpiFilter of the management server's generated SOAP client, which no registry
 * serves: a node matches when it passes every operation.
 */
public class MxpiFilter
{
	private MxpiFilterOperation[] m_operations;

	public MxpiFilter(MxpiFilterOperation[] operations)
	{
		m_operations = operations;
	}

	boolean matches(MxpiEZNode node)
	{
		for (MxpiFilterOperation operation : m_operations)
			if (!operation.matches(node))
				return false;
		return true;
	}
}
