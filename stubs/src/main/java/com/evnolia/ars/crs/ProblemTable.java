package com.evnolia.ars.crs;

import com.evnolia.ars.Util;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the host server's problem ticket (the host is not part of this project): the
 * ticket's fields by name. The supporting data is the field SUPPORTING_DATA, callout data the
 * fields CALLOUT_TITLE and CALLOUT_&lt;name&gt;. Outbound writes a ticket as XML and
 * createMessageFromXML reads it back.
 */
public class ProblemTable
extends Hashtable<String, String>
{
	private static final long serialVersionUID = 1L;
	private static int s_messageCount = 0;

	/** @return the kind of problem, named by the subclass */
	public String getProblemArea()
	{
		return "";
	}

	/** @return the code of the event within the problem area, named by the subclass */
	public String getEventCode()
	{
		return "";
	}

	/** @return the value, "" when there is none */
	public String gets(String key)
	{
		String value = get(key);
		return value == null ? "" : value;
	}

	/** puts a value; a null value is not kept */
	public void save(String key, String value)
	{
		if (value != null)
			put(key, value);
	}

	/**
	 * Sets SYSTEM_IP from the host's address ("Unknown" when it does not resolve), SYSTEM_FQDN
	 * and SYSTEM_NAME from its name.
	 */
	public void addHostID(String host)
	{
		try
		{
			InetAddress address = InetAddress.getByName(host);
			String fqdn = address.getCanonicalHostName();
			put("SYSTEM_IP", address.getHostAddress());
			put("SYSTEM_FQDN", fqdn);
			setSystemName(fqdn.equals(address.getHostAddress()) ? fqdn : Util.getMachineName(fqdn));
		}
		catch (UnknownHostException e)
		{
			put("SYSTEM_IP", "Unknown");
		}
	}

	public void setSystemName(String name)
	{
		put("SYSTEM_NAME", name);
	}

	public void setContactData(String name, String phone, String email, String pager, String fax)
	{
		put("CONTACT_NAME", name);
		put("CONTACT_PHONE", phone);
		put("CONTACT_EMAIL", email);
		put("CONTACT_PAGER", pager);
		put("CONTACT_FAX", fax);
	}

	/** @return the time a field holds, in ms since 1970 */
	public long getTime(String key)
	{
		return Long.parseLong(get(key));
	}

	/**
	 * Stamps the ticket with a unique MESSAGE_ID, its EVENT_ID, EVENT_DATE_TIME and SEVERITY.
	 *
	 * @return a message carrying this table
	 */
	public Message createNewProblemMsg(String eventId, Date date, String severity)
	{
		synchronized (ProblemTable.class)
		{
			put("MESSAGE_ID", date.getTime() + "-" + (++s_messageCount));
		}
		put("EVENT_ID", eventId);
		put("EVENT_DATE_TIME", String.valueOf(date.getTime()));
		put("SEVERITY", severity);
		return new Message(this);
	}

	public void addCalloutData(Hashtable calloutData, String caseTitle)
	{
		if (calloutData == null || calloutData.isEmpty())
			return;
		put("CALLOUT_TITLE", caseTitle);
		for (Object o : calloutData.entrySet())
		{
			Map.Entry e = (Map.Entry) o;
			put("CALLOUT_" + e.getKey(), (String) e.getValue());
		}
	}

	public void addSupportingData(String data)
	{
		put("SUPPORTING_DATA", gets("SUPPORTING_DATA") + data);
	}

	/** @return the text with &amp;, &lt;, &gt;, quotes and CR, LF, TAB as XML references */
	public static String XMLencode(String s)
	{
		StringBuffer sb = new StringBuffer();
		for (char c : s.toCharArray())
		{
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				case '\r': case '\n': case '\t': sb.append("&#").append((int) c).append(';'); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/** @return the text with the references of XMLencode (and other numeric ones) replaced */
	public static String XMLdecode(String s)
	{
		StringBuffer sb = new StringBuffer();
		int i = 0, amp, semi;
		while ((amp = s.indexOf('&', i)) >= 0 && (semi = s.indexOf(';', amp)) > 0)
		{
			String ref = s.substring(amp + 1, semi);
			sb.append(s, i, amp);
			if (ref.equals("amp")) sb.append('&');
			else if (ref.equals("lt")) sb.append('<');
			else if (ref.equals("gt")) sb.append('>');
			else if (ref.equals("quot")) sb.append('"');
			else if (ref.equals("apos")) sb.append('\'');
			else if (ref.startsWith("#")) sb.append((char) Integer.parseInt(ref.substring(1)));
			else sb.append(s, amp, semi + 1);
			i = semi + 1;
		}
		return sb.append(s.substring(i)).toString();
	}

	/**
	 * Reads a ticket written by Outbound into this table.
	 *
	 * @param destinationURL where the host would route it; unused by the stand-in
	 * @param consumer who the host would hand it to; unused by the stand-in
	 * @return a message carrying this table
	 */
	public Message createMessageFromXML(String xml, String destinationURL, XMLreceiver consumer) throws Exception
	{
		Element ticket = DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
		NodeList fields = ticket.getElementsByTagName("field");
		for (int i = 0; i < fields.getLength(); i++)
		{
			Element field = (Element) fields.item(i);
			put(field.getAttribute("name"), field.getTextContent());
		}
		Message m = new Message(this);
		m.setLocalOnly("true".equals(ticket.getAttribute("localOnly")));
		return m;
	}
}
