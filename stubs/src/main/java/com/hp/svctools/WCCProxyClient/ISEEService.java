package com.hp.svctools.WCCProxyClient;

import com.hp.svctools.util.Networking;

import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;

/**
 * Part of the WCCProxyService stand-in: the ISEE service (1200) that DefaultISEE talks to, one
 * object per connection. Each command's blocks are read in the order DefaultISEE writes them.
 * Core and partner settings are kept in memory for the stand-in's life; incidents are numbered
 * from 1 up with this machine's host name, extended incidents get a UUID. At debug level 2
 * (echo) a submit is answered with the blocks it carried instead of a status.
 */
class ISEEService
{
	private static final Map<String, String> s_core = new Hashtable<String, String>();
	private static final Map<String, String> s_partner = new Hashtable<String, String>();
	private static int s_incidents = 0;

	private PrivInterface m_pi;
	private int m_debugLevel = 0;

	ISEEService(PrivInterface pi)
	{
		m_pi = pi;
	}

	/**
	 * Serve one command of the ISEE service.
	 *
	 * @return false for a command that is not one of the ISEE service.
	 */
	boolean serve(short cmd) throws PrivException
	{
		String props, device, contact, data;
		switch (cmd)
		{
		case 1201:	// properties, area, description, type, data
			props = text();
			skip(3);
			submit("submitIncident", true, props, null, null, text());
			break;
		case 1202:	// properties, type, data
			props = text();
			skip(1);
			submit("submitData", false, props, null, null, text());
			break;
		case 1203:
		case 1206:
			get(cmd == 1203 ? s_partner : s_core, text());
			break;
		case 1204:
		case 1207:
			put(cmd == 1204 ? s_partner : s_core, text(), text(), false);
			break;
		case 1205:
		case 1208:
			put(cmd == 1205 ? s_partner : s_core, text(), text(), true);
			break;
		case 1209:
			m_debugLevel = m_pi.GetIntData()[0];
			WCCProxyService.send(m_pi, m_debugLevel);
			break;
		case 1210:	// properties, area, description, device, contact, track, type, data
			props = text();
			skip(2);
			device = text();
			contact = text();
			skip(2);
			submit("submitProxiedIncident", true, props, device, contact, text());
			break;
		case 1211:
		case 1212:
		case 1213:	// properties, device, contact, type, data, track
			props = text();
			device = text();
			contact = text();
			skip(1);
			data = text();
			skip(1);
			submit(cmd == 1211 ? "submitProxiedData" : cmd == 1212 ? "submitProxiedNewInstallation"
				: "submitProxiedEntitlementIncident", cmd != 1211, props, device, contact, data);
			break;
		case 1214:	// isV5Client
			WCCProxyService.send(m_pi, 1);
			break;
		case 1215:
		case 1216:	// business, area, description, xml, count, (type, data) per file
			props = text();
			skip(2);
			data = text();
			skip(2 * m_pi.GetIntData()[0]);
			submit(cmd == 1215 ? "submitIncidentExt" : "submitProxiedIncidentExt", true, props, null, null, data);
			break;
		default:
			return false;
		}
		return true;
	}

	/**
	 * Answer a submit: in echo mode with its command name, properties, device and contact (where
	 * sent) and data; otherwise with status 0 and the line that tells of the accepted incident or
	 * data.
	 */
	private void submit(String name, boolean incident, String props, String device, String contact, String data)
		throws PrivException
	{
		if (m_debugLevel == 2)
		{
			for (String block : new String[] { name, props, device, contact, data })
				if (block != null)
					WCCProxyService.send(m_pi, block);
		}
		else
		{
			WCCProxyService.send(m_pi, 0);
			if (!incident)
				WCCProxyService.results(m_pi, "Data successfully submitted");
			else if (name.endsWith("Ext"))
				WCCProxyService.results(m_pi, "Incident " + UUID.randomUUID() + " successfully submitted");
			else
				WCCProxyService.results(m_pi, "Incident " + nextIncident() + "@" + Networking.getNetworkingInstance().getThisMachineHostName() + " successfully submitted");
		}
	}

	private static synchronized int nextIncident()
	{
		return ++s_incidents;
	}

	private void get(Map<String, String> values, String key) throws PrivException
	{
		String value = values.get(key);
		WCCProxyService.send(m_pi, value != null ? 0 : 2);
		WCCProxyService.results(m_pi, value != null ? value : "key not found");
	}

	/**
	 * Set (status 1 when the key exists) or replace (status 2 when it is missing) a value.
	 */
	private void put(Map<String, String> values, String key, String value, boolean set) throws PrivException
	{
		int status = 0;
		synchronized (values)
		{
			if (set && values.containsKey(key))
				status = 1;
			else if (!set && !values.containsKey(key))
				status = 2;
			else
				values.put(key, value);
		}
		WCCProxyService.send(m_pi, status);
	}

	private String text() throws PrivException
	{
		return new String(m_pi.GetByteData());
	}

	/**
	 * Read blocks that are not kept (texts, or an int block such as the track flag).
	 */
	private void skip(int blocks) throws PrivException
	{
		for (int i = 0; i < blocks; i++)
			m_pi.GetData();
	}
}
