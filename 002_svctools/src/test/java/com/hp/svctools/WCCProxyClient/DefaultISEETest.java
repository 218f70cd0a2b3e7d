/*
 * Drives DefaultISEE through its command-line main and its instance API, once StandIn.ensure(7920)
 * has run, and checks the text main prints to standard output. The local main helper runs
 * DefaultISEE.main with the given arguments and returns what it printed. The tests cover setting
 * and replacing the core value, submitting incidents and data, the -echo and -test options,
 * instances shared by reference count, and the keep-temp flag. coreValuesAreSetReadAndReplaced
 * depends on its own order: the first setcore finds no core value, so a later setcore answers
 * false.
 */
package com.hp.svctools.WCCProxyClient;

import static org.junit.jupiter.api.Assertions.*;

import com.hp.svctools.util.Networking;

import org.jdom.Document;
import org.jdom.Element;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class DefaultISEETest
{
	@BeforeAll
	public static void standIn()
	{
		StandIn.ensure(7920);
	}

	private static String main(String... args) throws Exception
	{
		return StandIn.stdout(() -> DefaultISEE.main(args));
	}

	@Test
	public void coreValuesAreSetReadAndReplaced() throws Exception
	{
		String out = main("-cmd", "setcore", "-node", "localhost");
		// The first getcore must report null, so this expects that no core value has been set yet
		// on the service this JVM talks to.
		assertTrue(out.startsWith("getcore results: null\nsetcore results: true\ngetcore results: TestSystemHandle\n"), out);
		assertTrue(out.matches("(?s).*setcore [0-9a-f]+ results:true\n"), out);
		out = main("-cmd", "repcore", "-node", "localhost");
		assertTrue(out.contains("replacecore results: true\ngetcore results    : TestSystemHandle\n"), out);
		// Once the value exists, a further setcore answers false.
		assertTrue(main("-cmd", "setcore", "-node", "localhost").contains("setcore results: false\n"));
	}

	@Test
	public void incidentsAndDataAreSubmitted() throws Exception
	{
		String host = Networking.getNetworkingInstance().getThisMachineHostName();
		String[][] cmds = { { "subinc", "submitIncident" }, { "procinc", "submitProxiedIncident" },
			{ "procnew", "submitProxiedNewInstallation" }, { "procent", "submitProxiedEntitlementIncident" } };
		for (String[] cmd : cmds)
		{
			String out = main("-cmd", cmd[0], "-node", "localhost");
			// Each incident reply names the local os.name and more text in parentheses, then an id
			// of digits, "@" and this machine's host name.
			assertTrue(out.matches(cmd[1] + " results \\(" + System.getProperty("os.name") + " .*\\): [0-9]+@" + host + "\n"), out);
		}
		// Data submissions report the exact os.name and os.version pair from peerOS, rather than a
		// pattern.
		assertEquals("submitData results (" + peerOS() + "): true\n", main("-cmd", "subdat", "-node", "localhost"));
		assertEquals("submitProxiedData results (" + peerOS() + "): true\n", main("-cmd", "procdat", "-node", "localhost"));
	}

	private static String peerOS()
	{
		return System.getProperty("os.name") + " " + System.getProperty("os.version");
	}

	@Test
	public void echoShowsWhatTheServiceReceived() throws Exception
	{
		String out = main("-echo", "-cmd", "subinc", "-node", "localhost");
		// With -echo, main prints what the service received as command, properties and data
		// sections.
		assertTrue(out.startsWith("======  Command ====  \nsubmitIncident\n======  Properties ====  \n"), out);
		assertTrue(out.contains("business=TEST\n"), out);
		assertTrue(out.contains("======  Data ====  \nTest data is current time: "), out);
		out = main("-echo", "-cmd", "procdat", "-node", "localhost");
		// For procdat the data section comes last, and its single line ends the output.
		assertTrue(out.matches("(?s).*======  Data ====  \nTest data is current time: [^\n]*\n"), out);
	}

	@Test
	public void testModePrintsWithoutAServer() throws Exception
	{
		String[][] cmds = { { "subinc", "Submit Incident TEST Mode" }, { "procinc", "Submit Proxied Incident TEST Mode" },
			{ "procnew", "Submit ProxiedNewInstallation Incident TEST Mode" },
			{ "procent", "Submit ProxiedEntitlement Incident TEST Mode" } };
		for (String[] cmd : cmds)
		{
			// -test prints each incident's properties and data locally; the check for "Exception"
			// catches a stack trace printed in their place.
			String out = main("-test", "-cmd", cmd[0], "-node", "localhost");
			assertTrue(out.startsWith(cmd[1] + "\n======================== Properties ================="), out);
			assertTrue(out.contains("======================= End of Data =================\n"), out);
			assertFalse(out.contains("Exception"), out);
		}
	}

	@Test
	public void extendedIncidentsAndSharedConnections() throws Exception
	{
		// getISEE hands back the same instance for one node and counts references, so two gets
		// give a count of 2.
		DefaultISEE isee = (DefaultISEE)DefaultISEE.getISEE("localhost");
		assertSame(isee, DefaultISEE.getISEE("localhost"));
		assertEquals(2, isee.getRefCount());

		Document doc = new Document(new Element("incident").setText("disk failed"));
		String uuid = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";
		// The extended submissions answer a UUID; the proxied call that also takes a log byte
		// array answers null, while the one without it answers a UUID.
		assertTrue(isee.submitIncidentExt("TEST", "area", "description", doc, "log".getBytes(), "txt", "<x/>".getBytes(), "xml")
			.matches(uuid));
		assertNull(isee.submitProxiedIncidentExt("TEST", "area", "description", doc, "log".getBytes()));
		assertTrue(isee.submitProxiedIncidentExt("TEST", "area", "description", doc).matches(uuid));
		assertTrue(isee.isV5Client());

		// The first close only lowers the count to 1 and leaves the connection up; the second
		// closes it, after which getISEE builds a new instance.
		isee.close();
		assertTrue(isee.IsConnected());
		isee.close();
		assertFalse(isee.IsConnected());
		ISEE again = DefaultISEE.getISEE("localhost");
		assertNotSame(isee, again);
		again.close();
	}

	@Test
	public void keepTempIsSetAndCleared() throws Exception
	{
		DefaultISEE isee = (DefaultISEE)DefaultISEE.getISEE("localhost");
		try
		{
			isee.setKeepTemp(true);
			assertTrue(isee.isKeepTemp());
			isee.setKeepTemp(false);
			assertFalse(isee.isKeepTemp());
		}
		finally
		{
			// Closing in finally gives back the reference getISEE took, even when an assertion
			// fails.
			isee.close();
		}
	}
}
