/*
 * Tests the plug-in's SNMP GET handling end to end, mostly against one host shared by all tests,
 * started once on PORT with the test filter map, the test message properties and an
 * additionalGets.props that maps two extra fields to OIDs. Each test sends v1 traps through
 * Host.trap and takes the resulting ticket from the outbox with Host.ticket, which returns unseen
 * files in name order and each file only once. A ticket that one test leaves unread would
 * therefore be returned to the next test that asks. got pulls one OID's value out of a ticket, and
 * retry runs a host of its own on the next port.
 */
package com.evnolia.ars.crs.ih.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evnolia.ars.crs.ProblemTable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The GET jobs of the SNMP trap plug-in, each from its start: a v1 trap sent to the detector of
 * the host, whose GETs the local snmpd answers (its snmpd.conf serves the test filters' OIDs).
 */
class SnmpGetsTest
{
	/**
	 * Trap port of the shared host; retry uses PORT + 1 so that its own host does not collide with
	 * this one.
	 */
	static final int PORT = 16220;
	static Host s_host;

	@BeforeAll
	static void start() throws Exception
	{
		// Every file is written before start, which launches the host and blocks until its log
		// shows "inserted". A null text copies the test resource of that name, while the
		// additionalGets.props text is written as given, one NAME=OID line per field.
		s_host = new Host("gets").file("filtermap.test.xml", null).file("test_snmpMsg.properties", null)
			.file("additionalGets.props", "ALT_HARDWARE_TYPE=.1.3.6.1.4.1.232.2.2.4.2.0\nASSET_TAG=1.3.6.1.4.1.232.2.2.2.3.0\n")
			.start(PORT);
	}

	@AfterAll
	static void stop() throws Exception
	{
		s_host.close();
	}

	/**
	 * Finds the tag with this exact name in SNMP_OIDS and returns the text from the first '>'
	 * after it up to the next </OID>, or null when the tag is absent; the closing quote in the
	 * search keeps "1.2" from matching "1.23". SNMP_OIDS must be present, because indexOf is
	 * called on it directly.
	 */
	static String got(ProblemTable t, String oid)
	{
		String oids = t.get("SNMP_OIDS");
		int i = oids.indexOf("<OID name=\"" + oid + "\">");
		return i < 0 ? null : oids.substring(oids.indexOf('>', i) + 1, oids.indexOf("</OID>", i));
	}

	@Test
	void gets() throws Exception
	{
		// Specific 11010 carries only one varbind, so every field asserted below beyond it has to
		// come from the GETs, including ASSET_TAG and HOST_HARDWARE_TYPE from
		// additionalGets.props.
		s_host.trap("public", "127.0.0.1", 11010, "1.3.6.1.4.1.232.99.1.1.0=1");
		ProblemTable t = s_host.ticket(10000);
		assertEquals("SN0001", got(t, "1.3.6.1.4.1.232.2.2.2.1.0"));
		assertEquals("SN0001", t.get("SYSTEM_NUMBER"));
		assertEquals("SN0001", t.get("DETECTED_SYSTEM_NUMBER"));
		assertEquals("PID-42", t.get("PRODUCTID"));
		assertEquals("Linux", t.get("HOST_OS_TYPE"));
		assertEquals("6.1 SP2", t.get("HOST_OS_VERSION"));
		assertEquals("", t.get("HOST_OS_DESC"));
		assertEquals("lab", t.get("LOCATION"));
		assertEquals("testhost", t.get("NETBIOS_NAME"));
		assertEquals("TAG-7", t.get("ASSET_TAG"));
		assertEquals("x86_64 server", t.get("HOST_HARDWARE_TYPE"));
		assertEquals("001A2BC3D4E5", t.get("MAC_ADDRESS"));

		// A second trap with another specific must still yield the OS type and the hardware type.
		s_host.trap("public", "127.0.0.1", 11011, "1.3.6.1.4.1.232.99.1.1.0=2");
		t = s_host.ticket(10000);
		assertEquals("Linux", t.get("HOST_OS_TYPE"));
		assertEquals("x86_64 server", t.get("HOST_HARDWARE_TYPE"));
	}

	@Test
	void indexRules() throws Exception
	{
		// Each varbind's value or trailing index feeds the OIDs of the GETs. For example, 7 from
		// ...99.1.1.0 reappears as index .7 of ...99.2.1, and the string ab becomes .2.97.98,
		// which is its length followed by its character codes.
		s_host.trap("public", "127.0.0.1", 11012, "1.3.6.1.4.1.232.99.1.1.0=7", "1.3.6.1.4.1.232.99.1.2.0=ab",
			"1.3.6.1.4.1.232.99.1.3.1.6.7.8=z", "1.3.6.1.4.1.232.99.1.4.1.9=a", "1.3.6.1.4.1.232.99.1.5.1.4=s",
			"1.3.6.1.4.1.232.99.1.6.1.5=x", "1.3.6.1.4.1.232.99.1.7.0=3");
		ProblemTable t = s_host.ticket(10000);
		assertEquals("plus", got(t, "1.3.6.1.4.1.232.99.2.1.7"));
		assertEquals("star", got(t, "1.3.6.1.4.1.232.99.2.2.2.97.98"));
		assertEquals("minus", got(t, "1.3.6.1.4.1.232.99.2.3.7.8"));
		assertEquals("rule a", got(t, "1.3.6.1.4.1.232.99.2.4.9"));
		assertEquals("rule b", got(t, "1.3.6.1.4.1.232.99.2.5.9"));
		assertEquals("rule c", got(t, "1.3.6.1.4.1.232.99.2.6.9"));
		assertEquals("rule s", got(t, "1.3.6.1.4.1.232.99.1.5.2.4"));
		assertEquals("rule x", got(t, "1.3.6.1.4.1.232.99.1.6.2.1.5"));
		assertEquals("xml get", got(t, "1.3.6.1.4.1.232.99.2.7.3"));
		// No OID under ...99.2.8 may appear in the ticket at all.
		assertFalse(t.get("SNMP_OIDS").contains("1.3.6.1.4.1.232.99.2.8"), t.get("SNMP_OIDS"));
	}

	@Test
	void sameMachine() throws Exception
	{
		// The agent address of the trap differs from the SYSTEM_IP the ticket must report, and
		// SOURCE_IP must be left empty.
		s_host.trap("public", "127.0.0.2", 11003, "1.3.6.1.4.1.232.11.2.11.1.0=2");
		ProblemTable t = s_host.ticket(10000);
		assertEquals("127.0.0.1", t.get("SYSTEM_IP"));
		assertEquals("", t.get("SOURCE_IP"));
	}

	@Test
	void urlArguments() throws Exception
	{
		s_host.trap("public", "127.0.0.1", 11020, "1.3.6.1.4.1.232.99.3.9.0=z");
		ProblemTable t = s_host.ticket(10000);
		assertEquals("snmp_trap_232_6_11020_232.99.3.2.x_3", t.get("SNMP_EVENT_ID"));
		assertEquals("Matched by a get", t.get("CASE_TITLE"));

		// split yields one more piece than there are occurrences, so orders is the count plus one;
		// comparing two such values needs no correction.
		int orders = s_host.log().split("Placing SNMP get order").length;
		s_host.trap("public", "127.0.0.1", 11020, "1.3.6.1.4.1.232.99.3.1.0=2");
		// awaitLog blocks until the rejection is logged, so the count taken after it covers
		// everything this trap caused.
		s_host.awaitLog("snmp_trap_232_6_11020, cause: no match", 10000);
		assertEquals(orders, s_host.log().split("Placing SNMP get order").length, "no GET before the rejection");

		// Specific 11021 with the matching varbind is also rejected, but only after at least one
		// GET order.
		s_host.trap("public", "127.0.0.1", 11021, "1.3.6.1.4.1.232.99.3.9.0=z");
		s_host.awaitLog("snmp_trap_232_6_11021, cause: no match", 10000);
		assertTrue(s_host.log().split("Placing SNMP get order").length > orders);
	}

	@Test
	void retry() throws Exception
	{
		try (Host h = new Host("retry").start(PORT + 1, "COMMUNITY_127.0.0.1=nogets"))
		{
			long sent = System.currentTimeMillis();
			h.trap("public", "127.0.0.1", 11003, "1.3.6.1.4.1.232.11.2.11.1.0=2");
			// The first trap's GET has to fail before the second trap is sent.
			h.awaitLog("Catastrophic get failure", 10000);
			h.trap("public", "127.0.0.1", 11003, "1.3.6.1.4.1.232.11.2.11.1.0=1");
			ProblemTable t = h.ticket(30000);
			// The first ticket may not arrive earlier than 20000 ms after the first trap was sent.
			assertTrue(System.currentTimeMillis() - sent >= 20000);
			assertEquals("0", t.get("SNMP_RETRY"));
			assertEquals("Test trap", t.get("CASE_TITLE"));
			t = h.ticket(5000);
			assertEquals("0", t.get("SNMP_RETRY"));
			assertEquals("1", got(t, "1.3.6.1.4.1.232.11.2.11.1.0"));
			assertTrue(h.log().contains("Trap forwarded with CONFIGURATION status"), h.log());
			// Subtracting one from the split length gives the occurrence count, so the whole log
			// must hold exactly two GET orders.
			assertEquals(2, h.log().split("Placing SNMP get order").length - 1, "GETs of the first trap's two passes only");
		}
	}
}
