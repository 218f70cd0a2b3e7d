package com.hp.mx.soap.v5_1.client;

/**
 * Stand-in for MxpiEventType of the management server's generated SOAP client, which no
 * registry serves: the definition of an event type.
 */
public class MxpiEventType
{
	private String m_category;
	private String m_eventTypeID;
	private String m_handler;
	private String m_lang;
	private String m_longDescription;
	private String m_shortDescription;

	public String getCategory()
	{
		return m_category;
	}

	public void setCategory(String category)
	{
		m_category = category;
	}

	public String getEventTypeID()
	{
		return m_eventTypeID;
	}

	public void setEventTypeID(String eventTypeID)
	{
		m_eventTypeID = eventTypeID;
	}

	public void setHandler(String handler)
	{
		m_handler = handler;
	}

	public void setLang(String lang)
	{
		m_lang = lang;
	}

	public String getLongDescription()
	{
		return m_longDescription;
	}

	public void setLongDescription(String longDescription)
	{
		m_longDescription = longDescription;
	}

	public String getShortDescription()
	{
		return m_shortDescription;
	}

	public void setShortDescription(String shortDescription)
	{
		m_shortDescription = shortDescription;
	}
}
