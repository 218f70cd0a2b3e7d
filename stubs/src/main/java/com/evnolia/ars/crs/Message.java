package com.evnolia.ars.crs;

import java.util.Date;

/**
 * Stand-in for the host server's message (the host is not part of this project): a command such
 * as "stop", or a problem ticket carrying its ProblemTable.
 */
public class Message
{
	private String m_name;
	private ProblemTable m_payload = null;
	private Date m_creationTime = new Date();
	private boolean m_localOnly = false;

	public Message(String name)
	{
		m_name = name;
	}

	public Message(ProblemTable payload)
	{
		m_name = "problem";
		m_payload = payload;
	}

	public String getName()
	{
		return m_name;
	}

	public ProblemTable getPayload()
	{
		return m_payload;
	}

	/** @return the payload's value for the key, "" when it has none */
	public String getValue(String key)
	{
		return m_payload.gets(key);
	}

	/** marks a ticket that stays on this machine and is not sent on */
	public void setLocalOnly(boolean localOnly)
	{
		m_localOnly = localOnly;
	}

	public boolean isLocalOnly()
	{
		return m_localOnly;
	}

	/** @return the notice id the ticket carries (HPSIM_NOTICE_ID), or null */
	public String readNotice()
	{
		return m_payload == null ? null : (String) m_payload.get("HPSIM_NOTICE_ID");
	}

	public Date getCreationTime()
	{
		return m_creationTime;
	}
}
