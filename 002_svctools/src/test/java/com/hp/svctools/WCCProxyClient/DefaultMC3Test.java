/*
 * Checks the output of DefaultMC3.main for the ssidgen, entitle and locale commands, its -echo,
 * -port and -test options, and how convertCfg turns INI-style text into elements.
 * StandIn.ensure(7920) runs once before the tests. After every test StandIn.releaseMC3 runs for
 * localhost, because getMC3 can hand back an agent that already exists for a node, as the -port
 * test shows when it reads one back.
 */
package com.hp.svctools.WCCProxyClient;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.List;
import java.util.Locale;

import org.jdom.Element;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class DefaultMC3Test
{
	@BeforeAll
	public static void standIn()
	{
		StandIn.ensure(7920);
	}

	@AfterEach
	public void release()
	{
		StandIn.releaseMC3("localhost");
	}

	private static String main(String... args) throws Exception
	{
		return StandIn.stdout(() -> DefaultMC3.main(args));
	}

	@Test
	public void ssidgenEntitlementAndLocale() throws Exception
	{
		String out = main("-cmd", "ssidgen", "-node", "localhost");
		// ssidgen prints two files, CSID and then OSID, each starting with an MC3Version line.
		assertTrue(out.startsWith("===== CSID FILE ====\nMC3Version="), out);
		assertTrue(out.contains("\n[SYSTEM_IDENTIFIERS]\nFQDN="), out);
		assertTrue(out.contains("\nAutoDetectedSystemSerialNumber=SGH123ABCD\nProductId=123456-B21\n"), out);
		assertTrue(out.contains("===== OSID FILE ====\nMC3Version="), out);

		String locale = Locale.getDefault().toString();
		// entitle prints serial, product number and the default locale, then a warranty link built
		// from those same three values.
		assertEquals("SerialNumber:  SGH123ABCD\nProductNumber: 123456-B21\nCountry:       " + locale + "\n"
			+ "Warranty URL:  http://h20000.www2.hp.com/bizsupport/TechSupport/WarrantyResults.jsp?sn=SGH123ABCD&pn=123456-B21&country="
			+ locale + "\n", main("-cmd", "entitle", "-node", "localhost"));
		assertEquals("locale: " + locale + "\n", main("-cmd", "locale", "-node", "localhost"));
	}

	@Test
	public void echoPrintsTheRawReply() throws Exception
	{
		// -echo writes the raw reply to System.err and nothing to stdout, so stderr goes into a
		// buffer and is put back in finally even if an assertion fails.
		PrintStream old = System.err;
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		System.setErr(new PrintStream(err, true));
		try
		{
			assertEquals("", main("-echo", "-cmd", "ssidgen", "-node", "localhost"));
			assertEquals("", main("-echo", "-cmd", "entitle", "-node", "localhost"));
		}
		finally
		{
			System.setErr(old);
		}
		assertTrue(err.toString().contains("Cmd for ssidgen: MC3Version="), err.toString());
		assertTrue(err.toString().contains("AutoDetectedSystemSerialNumber=SGH123ABCD"), err.toString());
		assertFalse(err.toString().contains("Exception"), err.toString());
	}

	@Test
	public void portOptionChoosesTheService() throws Exception
	{
		int port;
		// Binding port 0 and closing the socket at once yields a port that was free a moment ago,
		// which StandIn.ensure then takes.
		try (ServerSocket free = new ServerSocket(0))
		{
			port = free.getLocalPort();
		}
		StandIn.ensure(port);
		assertEquals("locale: " + Locale.getDefault() + "\n", main("-port", String.valueOf(port), "-cmd", "locale", "-node", "localhost"));
		// The m_port of the agent getMC3 returns shows that -port reached the connection, not only
		// the printed output.
		assertEquals(port, ((WCCProxyAgent)DefaultMC3.getMC3("localhost")).m_port);
	}

	@Test
	public void testModeRunsWithoutAServer() throws Exception
	{
		// Without a server the locale reply is null.
		assertEquals("locale: null\n", main("-test", "-cmd", "locale", "-node", "localhost"));
	}

	@Test
	public void iniTextBecomesSectionsAndProperties()
	{
		// Worked example: the first line comes before any section and so becomes a top-level
		// Property; the blank line adds nothing; [SYSTEM_IDENTIFIERS] opens a section; " FQDN =
		// host.example " gets name and value trimmed; "bare line" has no "=" and becomes a
		// property with an empty value.
		Element root = DefaultMC3.convertCfg("CSID", "MC3Version=2.1\n\n[SYSTEM_IDENTIFIERS]\n FQDN = host.example \nbare line\n");
		List<?> top = root.getChildren();
		assertEquals(2, top.size());
		Element version = (Element)top.get(0);
		assertEquals("Property", version.getName());
		assertEquals("2.1", version.getAttributeValue("value"));
		Element section = (Element)top.get(1);
		assertEquals("SYSTEM_IDENTIFIERS", section.getAttributeValue("name"));
		Element fqdn = (Element)section.getChildren().get(0);
		assertEquals("FQDN", fqdn.getAttributeValue("name"));
		assertEquals("host.example", fqdn.getAttributeValue("value"));
		Element bare = (Element)section.getChildren().get(1);
		assertEquals("bare line", bare.getAttributeValue("name"));
		assertEquals("", bare.getAttributeValue("value"));
	}
}
