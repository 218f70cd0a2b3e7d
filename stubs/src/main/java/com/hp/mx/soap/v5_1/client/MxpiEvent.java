package com.hp.mx.soap.v5_1.client;

/**
 * Stand-in for MxpiEvent of the management server's generated SOAP client, which no registry
 * serves: one event the server holds. The server keeps copies, as a SOAP call would.
 */
public class MxpiEvent implements Cloneable
{
	private int m_noticeID;
	private int m_eventState;
	private String m_eventTypeString;
	private int m_eventSeverity;
	private String m_eventSeverityString;
	private String m_deviceName;
	private int m_deviceKey;
	private long m_eventTime;
	private String m_fullDNSName;
	private String m_remoteIdentifier;
	private String m_remoteStatus;
	private String m_remoteSource;
	private int m_relatedSIMEventId;
	private String m_extendedXMLData;
	private String m_shortDescription;
	private int m_eventType;

	public int getNoticeID()
	{
		return m_noticeID;
	}

	public void setNoticeID(int noticeID)
	{
		m_noticeID = noticeID;
	}

	public int getEventState()
	{
		return m_eventState;
	}

	public void setEventState(int eventState)
	{
		m_eventState = eventState;
	}

	public String getEventTypeString()
	{
		return m_eventTypeString;
	}

	public void setEventTypeString(String eventTypeString)
	{
		m_eventTypeString = eventTypeString;
	}

	public int getEventSeverity()
	{
		return m_eventSeverity;
	}

	public String getEventSeverityString()
	{
		return m_eventSeverityString;
	}

	public String getDeviceName()
	{
		return m_deviceName;
	}

	public void setDeviceName(String deviceName)
	{
		m_deviceName = deviceName;
	}

	public int getDeviceKey()
	{
		return m_deviceKey;
	}

	public void setDeviceKey(int deviceKey)
	{
		m_deviceKey = deviceKey;
	}

	public long getEventTime()
	{
		return m_eventTime;
	}

	public void setEventTime(long eventTime)
	{
		m_eventTime = eventTime;
	}

	public String getFullDNSName()
	{
		return m_fullDNSName;
	}

	public String getRemoteIdentifier()
	{
		return m_remoteIdentifier;
	}

	public String getRemoteStatus()
	{
		return m_remoteStatus;
	}

	public String getRemoteSource()
	{
		return m_remoteSource;
	}

	public int getRelatedSIMEventId()
	{
		return m_relatedSIMEventId;
	}

	public String getExtendedXMLData()
	{
		return m_extendedXMLData;
	}

	public String getShortDescription()
	{
		return m_shortDescription;
	}

	public void setShortDescription(String shortDescription)
	{
		m_shortDescription = shortDescription;
	}

	public int getEventType()
	{
		return m_eventType;
	}

	MxpiEvent copy()
	{
		try
		{
			return (MxpiEvent)clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
