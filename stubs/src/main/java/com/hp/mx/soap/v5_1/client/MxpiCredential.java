package com.hp.mx.soap.v5_1.client;

/**
 * Stand-in for MxpiCredential of the management server's generated SOAP client, which no registry
 * serves: the user name of a node's credential for one protocol.
 */
public class MxpiCredential
{
	private String m_username;

	public MxpiCredential(String username)
	{
		m_username = username;
	}

	public String getUsername()
	{
		return m_username;
	}
}
