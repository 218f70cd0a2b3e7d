package com.hp.svctools.WCCProxyClient;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Locale;

/**
 * Part of the WCCProxyService stand-in: the MC3 service (1700) that DefaultMC3 talks to, one
 * object per connection. ssidgen answers the CSID and OSID of this machine as INI-like text: its
 * FQDN, IpAddress, MacAddress and GUID (from /etc/machine-id) are looked up, while
 * AutoDetectedSystemSerialNumber, ProductId and SystemModel come from the stand-in's settings
 * file.
 */
class MC3Service
{
	static final String MC3_VERSION = "1.0";

	private PrivInterface m_pi;
	private int m_debugLevel = 0;

	MC3Service(PrivInterface pi)
	{
		m_pi = pi;
	}

	/**
	 * Serve one command of the MC3 service.
	 *
	 * @return false for a command that is not one of the MC3 service.
	 */
	boolean serve(short cmd) throws PrivException
	{
		switch (cmd)
		{
		case 1701:	// ssidgen; with debug bit 1 the texts come as the result lines alone
			String[] sid = ssidgen();
			WCCProxyService.send(m_pi, 0);
			if ((m_debugLevel & 1) == 1)
				WCCProxyService.results(m_pi, sid);
			else
			{
				WCCProxyService.results(m_pi, "ssidgen: CSID and OSID generated");
				WCCProxyService.send(m_pi, sid[0]);
				WCCProxyService.send(m_pi, sid[1]);
			}
			break;
		case 1702:	// setDebug
			m_debugLevel = m_pi.GetIntData()[0];
			WCCProxyService.send(m_pi, m_debugLevel);
			break;
		case 1703:	// getLocale
			WCCProxyService.send(m_pi, 0);
			WCCProxyService.results(m_pi, Locale.getDefault().toString());
			break;
		default:
			return false;
		}
		return true;
	}

	/**
	 * @return the CSID and OSID texts of this machine.
	 */
	static String[] ssidgen()
	{
		String fqdn = "", ip = "", mac = "", guid = "", host = "";
		try
		{
			InetAddress me = InetAddress.getLocalHost();
			host = me.getHostName();
			NetworkInterface ni = NetworkInterface.getByInetAddress(me);
			byte[] hw = (ni != null) ? ni.getHardwareAddress() : null;
			// a loopback address has no card of its own: the first card that is up with one
			// stands for this machine
			if (me.isLoopbackAddress() || hw == null)
				search:
				for (NetworkInterface card : Collections.list(NetworkInterface.getNetworkInterfaces()))
					for (InetAddress a : Collections.list(card.getInetAddresses()))
						if (card.isUp() && !card.isLoopback() && card.getHardwareAddress() != null && a instanceof Inet4Address)
						{
							me = a;
							hw = card.getHardwareAddress();
							break search;
						}
			fqdn = me.getCanonicalHostName();
			ip = me.getHostAddress();
			for (int i = 0; hw != null && i < hw.length; i++)
				mac += String.format("%02X", hw[i] & 0xff);
			guid = new String(Files.readAllBytes(Paths.get("/etc/machine-id"))).trim()
				.replaceFirst("(.{8})(.{4})(.{4})(.{4})(.{12})", "$1-$2-$3-$4-$5");
		}
		catch (IOException e)
		{
			// what could not be found stays empty
		}
		String head = "MC3Version=" + MC3_VERSION + "\n[SYSTEM_IDENTIFIERS]\n";
		String csid = head + "FQDN=" + fqdn + "\nIpAddress=" + ip + "\nMacAddress=" + mac + "\nGUID=" + guid + "\n";
		for (String key : new String[] { "AutoDetectedSystemSerialNumber", "ProductId", "SystemModel" })
			csid += key + "=" + WCCProxyService.s_settings.getProperty(key, "") + "\n";
		String osid = head + "Hostname=" + host + "\nOSNameAndVersionString=" + System.getProperty("os.name") + " "
			+ System.getProperty("os.version") + "\n";
		return new String[] { csid, osid };
	}
}
