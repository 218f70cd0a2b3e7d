/*
 * Tests the SNMP trap plug-in end to end against one shared host. Before any test runs, that host
 * gets the test filter map, two disabled filters, two noisy-varbind prefixes, a stale duplicate
 * marker and TRAP_FWD_SUPPRESSION=1. Tests send v1 traps through Host.trap, then assert on the
 * tickets taken from the outbox and on lines of the host's log. startAndStop and
 * deferredForwarding start hosts of their own on later ports. ticketReadBack also loads the
 * plug-in into this JVM on a fresh root folder, so it can parse tickets with SnmpProblemTable and
 * query its FilterMap directly. Host.ticket hands out each outbox file only once, so a ticket that
 * one test leaves unread changes what later tests receive.
 */
package com.evnolia.ars.crs.ih.snmp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evnolia.ars.EnvironmentInfo;
import com.evnolia.ars.crs.Message;
import com.evnolia.ars.crs.ProblemTable;
import com.evnolia.ars.settings.Settings;
import com.hp.svctools.MxpiData;
import com.hp.svctools.SnmpTraps;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the SNMP trap plug-in, each from its start: the host's start, or a v1 trap sent to
 * the detector of the host that the README starts.
 */
class SnmpIHTest
{
	/**
	 * Uses Host.trap's oid=value form; the value is not all digits, so it is sent as an
	 * OctetString.
	 */
	static final String SYSDESCR = "1.3.6.1.2.1.1.1.0=Hardware: x86_64 - Software: Linux";
	/**
	 * Has no value of its own; tests append a number, which Host.trap sends as an Integer32.
	 */
	static final String STATUS = "1.3.6.1.4.1.232.11.2.11.1.0=";
	static final int PORT = 16210;
	static Host s_host;
	/**
	 * A duplicate marker planted under an agent address that no test sends from; duplicates checks
	 * that its folders are gone.
	 */
	static File s_stale;

	/** a host with the test filters, relayed traps dropped, two filters disabled, noisy varbinds on two lines */
	@BeforeAll
	static void start() throws Exception
	{
		// One disabled line is an exact filter name and the other ends in *, which has to cover
		// 11040. The nvb.txt lines are the OID prefixes of noisy varbinds, one per line.
		s_host = new Host("plugin").file("filtermap.test.xml", null).file("test_snmpMsg.properties", null)
			.file("DisabledFilters.txt", "snmp_trap_232_6_11030\nSNMP_TRAP_232_6_1104*\n")
			.file("nvb.txt", "1.3.6.1.4.1.232.99.8\n1.3.6.1.4.1.232.99.9\n");
		s_stale = new File(s_host.m_dir, "events/10.0.0.9/232_6_11050/1.0");
		s_stale.getParentFile().mkdirs();
		Files.write(s_stale.toPath(), "=x".getBytes());
		// Moving the time back by 600000 ms makes the marker ten minutes old, and all of this
		// happens before start so that it is already present when the host comes up.
		s_stale.setLastModified(System.currentTimeMillis() - 600000);
		s_host.start(PORT, "TRAP_FWD_SUPPRESSION=1");
	}

	@AfterAll
	static void stop() throws Exception
	{
		s_host.close();
	}

	@Test
	void startAndStop() throws Exception
	{
		// Its own host on PORT + 1; close waits for the process to end, so the log read afterwards
		// includes the shutdown lines.
		Host h = new Host("start").start(PORT + 1);
		h.close();
		String log = h.log();
		assertTrue(log.contains("SnmpIH inserted, 2 threads"), log);
		assertTrue(log.contains("registered trap 1.3.6.1.4.1.232.11003"), log);
		// Exactly two traps are registered, since split gives the occurrences plus one.
		assertEquals(2, log.split("registered trap").length - 1, log);
		assertTrue(log.contains("SnmpIH removed, 0 threads"), log);
	}

	@Test
	void trapBecomesTicket() throws Exception
	{
		s_host.trap("public", "127.0.0.1", 11003, SYSDESCR, STATUS + "2");
		ProblemTable t = s_host.ticket(10000);
		assertEquals("snmp_trap_232_6_11003", t.get("SNMP_EVENT_ID"));
		assertEquals("127.0.0.1", t.get("SYSTEM_IP"));
		assertEquals("cpq", t.get("VENDOR_ID"));
		assertEquals("2", t.get("SEVERITY"));
		assertEquals("Test trap", t.get("CASE_TITLE"));
		assertEquals("Linux", t.get("HOST_OS_TYPE"));
		assertTrue(t.get("SNMP_OIDS").contains("<OID name=\"1.3.6.1.4.1.232.11.2.11.1.0\">2</OID>"), t.get("SNMP_OIDS"));
		// Each supporting varbind line starts with a tab and ends with CRLF.
		assertTrue(t.get("SUPPORTING_DATA").contains("\tTest status=2\r\n"), t.get("SUPPORTING_DATA"));
	}

	@Test
	void rejections() throws Exception
	{
		// Sent directly with an enterprise outside 232, so it has to be rejected for its prefix.
		// Each of the traps below is rejected for a different cause, and only the last one is
		// meant to pass, so the first unread ticket must be that one.
		SnmpTraps.sendV1(PORT, "public", "127.0.0.1", "1.3.6.1.2.1.11", 6, 1);
		s_host.trap("public", "127.0.0.1", 99999, SYSDESCR);
		s_host.trap("public", "127.0.0.1", 11004, SYSDESCR);
		s_host.trap("private", "127.0.0.1", 11003, SYSDESCR, STATUS + "2");
		s_host.trap("public", "127.0.0.2", 11003, SYSDESCR, STATUS + "2");
		s_host.trap("public", "127.0.0.1", 11030, SYSDESCR);
		s_host.trap("public", "127.0.0.1", 11040, SYSDESCR);
		s_host.trap("public", "127.0.0.1", 11003, SYSDESCR, STATUS + "9");
		s_host.trap("public", "127.0.0.1", 11003, SYSDESCR, STATUS + "1");
		assertEquals("1", s_host.ticket(10000).get("CALLOUT_Status"));
		String log = s_host.log();
		for (String rejected : new String[] { "Trap rejected: cause: invalid prefix",
			"snmp_trap_232_6_99999, cause: not actionable", "snmp_trap_232_6_11004, cause: not actionable",
			"snmp_trap_232_6_11003, cause: Community Name filter", "127.0.0.2 snmp_trap_232_6_11003, cause: Forward filter",
			"snmp_trap_232_6_11030, cause: not actionable", "snmp_trap_232_6_11040, cause: not actionable",
			"snmp_trap_232_6_11003, cause: Lookup trap rejection" })
			assertTrue(log.contains(rejected), rejected + " in\n" + log);
		// A filter disabled by its exact name is never registered.
		assertFalse(log.contains("registered trap 1.3.6.1.4.1.232.11030"), log);
	}

	@Test
	void duplicates() throws Exception
	{
		// The noisy varbind lies under a prefix from nvb.txt.
		String value = "1.3.6.1.4.1.232.99.1.1.0=a", noisy = "1.3.6.1.4.1.232.99.9.0=";
		s_host.trap("public", "127.0.0.1", 11050, value, noisy + "1");
		s_host.ticket(10000);
		// The first trap leaves one marker in the folder for this agent and event.
		assertEquals(1, new File(s_host.m_dir, "events/127.0.0.1/232_6_11050").list().length);
		// An identical repeat and one that differs only in the noisy varbind must both be rejected
		// as duplicates, while the changed value b must produce a ticket. A split length of 3
		// therefore means exactly two duplicate lines.
		s_host.trap("public", "127.0.0.1", 11050, value, noisy + "1");
		s_host.trap("public", "127.0.0.1", 11050, value, noisy + "2");
		s_host.trap("public", "127.0.0.1", 11050, "1.3.6.1.4.1.232.99.1.1.0=b", noisy + "1");
		assertTrue(s_host.ticket(10000).get("SNMP_OIDS").contains(">b</OID>"));
		assertEquals(3, s_host.log().split("snmp_trap_232_6_11050, cause: duplicate").length, s_host.log());
		assertFalse(s_stale.getParentFile().getParentFile().exists(), "BScleanup deletes the expired marker");
	}

	@Test
	void deferredForwarding() throws Exception
	{
		long sent = System.currentTimeMillis();
		s_host.trap("public", "127.0.0.1", 11003, SYSDESCR, STATUS + "2");
		s_host.ticket(10000);
		// The shared host has no management server settings, so it forwards within 3 s.
		assertTrue(System.currentTimeMillis() - sent < 3000, "at once without a management server");
		// Its own host on PORT + 2, with MXPI data for its JVM, management server settings and a
		// forwarding delay of 3 seconds.
		try (Host h = new Host("deferred").start(PORT + 2, "-Dmxpi.data=" + MxpiData.ensure().getAbsolutePath(),
			"HPSIM_HOST=localhost", "HPSIM_USER=admin", "HPSIM_PASSWORD=secret",
			"HPSIM_CERT_FILE=" + MxpiData.certFile().getAbsolutePath(), "SNMPWIRE_DELAY_SECONDS=3"))
		{
			sent = System.currentTimeMillis();
			h.trap("public", "127.0.0.1", 11003, SYSDESCR, STATUS + "2");
			h.ticket(10000);
			assertTrue(System.currentTimeMillis() - sent >= 3000, "after SNMPWIRE_DELAY_SECONDS");
		}
	}

	@Test
	void rendering() throws Exception
	{
		s_host.trap("public", "127.0.0.1", 11003, SYSDESCR, STATUS + "3");
		ProblemTable t = s_host.ticket(10000);
		assertEquals("Title: Test trap\r\nStatus: degraded, on Linux\r\n\nSupporting SNMP data:\n"
			+ "\tSystem description=Hardware: x86_64 - Software: Linux\r\n\tTest status=3\r\n", t.get("SUPPORTING_DATA"));
		assertEquals("Linux", t.get("CALLOUT_OperatingSystem"));
		assertEquals("3", t.get("CALLOUT_Status"));
		// Host.run starts SNMPRenderer's main in a JVM of its own; its lines that begin with
		// "pass" must be these four, in this order.
		assertEquals("[pass inside, pass outside, pass inside, pass outside]", java.util.Arrays.stream(
			Host.run(SNMPRenderer.class.getName()).split("\n")).filter(l -> l.startsWith("pass")).toList().toString());

		// a numeric range from -5, a negative number, bits 4 to 15, octal, an IpAddress; a callout of
		// a missing string is left out
		s_host.trap("public", "127.0.0.1", 11060, "1.3.6.1.4.1.232.99.6.1.0=9", "1.3.6.1.4.1.232.99.6.2.0=-256",
			"1.3.6.1.4.1.232.99.6.3.0=128", "1.3.6.1.4.1.232.99.6.4.0=10.20.30.40");
		t = s_host.ticket(10000);
		assertEquals("Title: Rendering\r\nbig -256 8 200 281E140A", t.get("SUPPORTING_DATA"));
		assertEquals("9", t.get("CALLOUT_Key"));
	}

	@Test
	void ticketReadBack() throws Exception
	{
		s_host.trap("public", "127.0.0.1", 11003, SYSDESCR, STATUS + "2");
		// Raw XML is kept so that it can be parsed again below and altered before parsing.
		String xml = s_host.ticketXML(10000);
		s_host.trap("public", "127.0.0.1", 11020, "1.3.6.1.4.1.232.99.3.9.0=z");
		String suffixed = s_host.ticketXML(10000);

		// the plug-in of this JVM, on a root folder of its own, hands its filter map to SnmpProblem
		// as its sender thread does
		Host root = new Host("readback").file("filtermap.test.xml", null);
		// Settings and root are set before the two constructors run, so the plug-in in this JVM
		// uses the readback folder's crsm.properties and filter map.
		Settings.load(root.m_dir + "/crsm.properties");
		EnvironmentInfo.root = root.m_dir.getPath();
		new SnmpIH();
		new SNMPSenderThread();

		SnmpProblemTable t = new SnmpProblemTable();
		t.createMessageFromXML(xml, null, null);
		// The two trap varbinds come first, then the two OID=value pairs added by the GETs;
		// getOIDs returns only the OIDs of those GETs.
		assertArrayEquals(new String[] { SYSDESCR, STATUS + "2", "1.3.6.1.2.1.1.5.0=testhost", "1.3.6.1.2.1.1.6.0=lab" },
			t.getVarbinds());
		assertArrayEquals(new String[] { "1.3.6.1.2.1.1.5.0", "1.3.6.1.2.1.1.6.0" }, t.getOIDs());

		SnmpProblemTable s = new SnmpProblemTable();
		Message m = s.createMessageFromXML(suffixed, null, null);
		assertEquals("snmp_trap_232_6_11020_232.99.3.2.x_3", s.get("SNMP_EVENT_ID"));
		assertArrayEquals(new String[] { "1.3.6.1.4.1.232.99.3.2.0" }, s.getOIDs());
		// The event ID carries a suffix after the filter name, and the filter still has to be
		// found from it.
		assertTrue(SnmpProblem.processSnmpMessage(m, true), "the suffixed key finds its filter");

		// a varbind read back as null is left out, not the ones after it
		t = new SnmpProblemTable();
		// The replaced text sits just before an escaped '<', so only the sysDescr value becomes
		// null.
		t.createMessageFromXML(xml.replace("Hardware: x86_64 - Software: Linux&lt;", "null&lt;"), null, null);
		assertArrayEquals(new String[] { STATUS + "2", "1.3.6.1.2.1.1.5.0=testhost", "1.3.6.1.2.1.1.6.0=lab" }, t.getVarbinds());

		// an event of a filter with a noisy IP: one marker for all its addresses, a varbind without a value
		FilterMap map = SnmpIH.getFilterMap();
		String[] ips = { "10.0.0.1", "10.0.0.2" }, varbinds = { "1.3.6.1.4.1.232.99.1.1.0=a", "1.3.6.1.4.1.232.99.1.2.0" };
		Long now = System.currentTimeMillis();
		// The same call twice: the first records a marker for both addresses and returns false,
		// and the second finds it and returns true.
		assertFalse(map.isDuplicateEvent(now, map.getFilter("snmp_trap_232_6_11051"), false, "snmp_trap_232_6_11051", ips, varbinds));
		assertTrue(map.isDuplicateEvent(now, map.getFilter("snmp_trap_232_6_11051"), false, "snmp_trap_232_6_11051", ips, varbinds));
	}
}
