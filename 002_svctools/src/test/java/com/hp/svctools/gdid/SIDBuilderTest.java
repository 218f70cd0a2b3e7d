/*
 * Exercises SIDBuilder's ways of building a system-identifier XML fragment: from WCCProxyService
 * through MC3, from an SNMP agent, the fallback from the first to the second, and from an SSID
 * file read back by XPath. The helpers sections and system flatten each CSID Section's Property
 * elements into name-value maps, so assertions can read single values. Each test starts the
 * services it needs through StandIn.ensure or LocalSnmpd.ensure, and release runs after every test
 * to hand back the pooled MC3 connection.
 */
package com.hp.svctools.gdid;

import static org.junit.jupiter.api.Assertions.*;

import com.hp.svctools.LocalSnmpd;
import com.hp.svctools.WCCProxyClient.DefaultMC3;
import com.hp.svctools.WCCProxyClient.StandIn;
import com.hp.svctools.WCCProxyClient.WCCProxyAgent;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.xpath.XPath;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SIDBuilderTest
{
	@AfterEach
	public void release()
	{
		// Runs even when a test failed. releaseMC3 closes the pooled connection once per counted
		// reference, so references that SIDBuilder took during this test are not still held in the
		// next one.
		StandIn.releaseMC3("localhost");
	}

	/** @return name and value of each Property, per section of the CSID with that name */
	private static List<Map<String, String>> sections(Element frag, String name)
	{
		// One map per matching Section, in document order; a Property name repeated within one
		// section keeps its last value, because HashMap.put replaces the earlier one.
		List<Map<String, String>> ret = new ArrayList<Map<String, String>>();
		// A fragment with no CSID child makes getChild return null, and this line then throws
		// NullPointerException.
		for (Object s : frag.getChild("CSID").getChildren("Section"))
			if (name.equals(((Element)s).getAttributeValue("name")))
			{
				Map<String, String> props = new HashMap<String, String>();
				for (Object p : ((Element)s).getChildren("Property"))
					props.put(((Element)p).getAttributeValue("name"), ((Element)p).getAttributeValue("value"));
				ret.add(props);
			}
		return ret;
	}

	private static Map<String, String> system(Element frag)
	{
		// Only the first SYSTEM_IDENTIFIERS section counts; a fragment without one throws
		// IndexOutOfBoundsException instead of returning an empty map.
		return sections(frag, "SYSTEM_IDENTIFIERS").get(0);
	}

	@Test
	public void wccFragmentComesFromMC3()
	{
		// ensure starts the service on 7920 only on its first call for that port in this JVM, so
		// every test can call it.
		StandIn.ensure(7920);
		Element frag = SIDBuilder.getWCCXmlFragment("localhost", null);
		assertEquals("HP_OOSIdentifiers", frag.getName());
		// The first child must be OSID, so the order of sections in the fragment is part of what
		// is checked.
		assertEquals("OSID", ((Element)frag.getChildren().get(0)).getName());
		assertEquals("SGH123ABCD", system(frag).get("AutoDetectedSystemSerialNumber"));
		assertTrue(SIDBuilder.isMC3(frag));
		// With no source given, getXMLFragment takes the MC3 route when it answers; the next test
		// covers the case where it does not.
		assertTrue(SIDBuilder.isMC3(SIDBuilder.getXMLFragment("localhost")));
	}

	@Test
	public void snmpFragmentComesFromTheAgent() throws Exception
	{
		LocalSnmpd.ensure();
		Element frag = SIDBuilder.getSNMPXmlFragment("localhost", "127.0.0.1", null, "public");
		Map<String, String> sys = system(frag);
		assertEquals("SN0001", sys.get("AutoDetectedSystemSerialNumber"));
		assertEquals("PID-42", sys.get("ProductId"));
		assertEquals("Hardware: x86_64 server - Software: Linux", sys.get("CoreSystemModel"));
		assertEquals("Linux 6.1", sys.get("OSNameAndVersionString"));
		assertEquals("localhost", sys.get("FQDN"));
		assertEquals("127.0.0.1", sys.get("IpAddress"));
		assertFalse(SIDBuilder.isMC3(frag));

		// Collects every IPv4 address of this host except the loopback one; the agent's interface
		// sections must report exactly this set.
		Set<String> addresses = new TreeSet<String>();
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
			for (InetAddress a : Collections.list(ni.getInetAddresses()))
				if (a instanceof Inet4Address && !a.getHostAddress().equals("127.0.0.1"))
					addresses.add(a.getHostAddress());
		// an address the agent lists but has no interface for (snmpd.conf) gives an empty section
		Set<String> interfaces = new TreeSet<String>();
		// Sections without InterfaceIPAddress are skipped, which is how the empty section
		// described above drops out of the comparison.
		for (Map<String, String> ni : sections(frag, "NETWORK_INTERFACE_IDENTIFIERS"))
			if (ni.containsKey("InterfaceIPAddress"))
				interfaces.add(ni.get("InterfaceIPAddress"));
		assertEquals(addresses, interfaces);

		// a node whose address the agent does not list keeps its fragment, without that address
		Map<String, String> other = system(SIDBuilder.getSNMPXmlFragment("127.0.0.5", "127.0.0.1", null, "public"));
		assertEquals("SN0001", other.get("AutoDetectedSystemSerialNumber"));
		assertNull(other.get("IpAddress"));

		// A wrong community string makes getSNMPXmlFragment return null instead of throwing.
		assertNull(SIDBuilder.getSNMPXmlFragment("localhost", "127.0.0.1", null, "wrong"));
	}

	@Test
	public void snmpIsTheFallbackWhenMC3DoesNotAnswer() throws Exception
	{
		LocalSnmpd.ensure();
		// With a plain DefaultMC3 as the mock, the MC3 route yields no MC3 fragment, so
		// getXMLFragment has to fall back to SNMP.
		WCCProxyAgent.setMock(new DefaultMC3());
		try
		{
			Element frag = SIDBuilder.getXMLFragment("localhost");
			assertFalse(SIDBuilder.isMC3(frag));
			assertEquals("SN0001", system(frag).get("AutoDetectedSystemSerialNumber"));
		}
		finally
		{
			// Clearing the mock in finally keeps later tests on the real service, even if an
			// assertion failed.
			WCCProxyAgent.setMock(null);
		}
	}

	@Test
	public void ssidFileIsCopiedAndReadByXpath(@TempDir Path dir) throws Exception
	{
		File ssid = dir.resolve("ssid.xml").toFile();
		// The root has four children in mixed case, Csid, other, osid and csid; the assertions
		// show the result keeps two, one of them reachable as OSID, with the FQDN under Csid still
		// found.
		Files.write(ssid.toPath(), ("<SSID><Csid><Section name=\"SYSTEM_IDENTIFIERS\"><Property name=\"FQDN\" value=\"host.example\"/>"
			+ "</Section></Csid><other/><osid><Property name=\"Hostname\" value=\"host\"/></osid><csid/></SSID>").getBytes());
		Document doc = SIDBuilder.getXMLFragment(ssid);
		assertEquals(2, doc.getRootElement().getChildren().size());
		assertEquals("host", doc.getRootElement().getChild("OSID").getChild("Property").getAttributeValue("value"));
		assertEquals("host.example", XPath.newInstance(SIDBuilder.buildXpath("FQDN")).valueOf(doc));
	}
}
