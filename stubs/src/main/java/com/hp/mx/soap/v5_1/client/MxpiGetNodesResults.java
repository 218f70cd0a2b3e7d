package com.hp.mx.soap.v5_1.client;

/**
 * Stand-in for MxpiGetNodesResults of the management server's generated SOAP client, which no
 * registry serves: the nodes a getNodes call found.
 */
public class MxpiGetNodesResults
{
	private MxpiEZNode[] m_nodes;

	public MxpiGetNodesResults(MxpiEZNode[] nodes)
	{
		m_nodes = nodes;
	}

	public MxpiEZNode[] getNodes()
	{
		return m_nodes;
	}
}
