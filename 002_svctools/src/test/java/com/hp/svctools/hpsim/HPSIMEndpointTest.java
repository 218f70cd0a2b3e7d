/*
 * Exercises HPSIMEndpoint, and the classes built on it, against the management-server data that
 * MxpiData.ensure sets up. It covers logon by password and by certificate, node lookups, service
 * event types and events, the files that event delivery uploads, and the import of nodes into
 * managed entities. Several tests change which users or logon modes the server accepts by editing
 * mxpi.properties in the data directory, either appending to it or restoring it in finally.
 * connect gives an endpoint for localhost as admin, and m_dir is a fresh JUnit temp directory per
 * test from which the classes under test upload or into which they save.
 */
package com.hp.svctools.hpsim;

import static org.junit.jupiter.api.Assertions.*;

import com.hp.mx.soap.v5_1.client.MxpiAttribute;
import com.hp.mx.soap.v5_1.client.MxpiEZNode;
import com.hp.mx.soap.v5_1.client.MxpiEvent;
import com.hp.svctools.MxpiData;
import com.hp.svctools.managedentities.HPSIMManagedEntity;
import com.hp.svctools.managedentities.ManagedEntity;
import com.hp.svctools.managedentities.ManagedEntityFactory;
import com.hp.svctools.managedentities.ManagedEntityFactoryTest;
import com.hp.svctools.util.HashtableIgnoreCase;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class HPSIMEndpointTest
{
	@TempDir
	File m_dir;

	static HPSIMEndpoint connect() throws Exception
	{
		return new HPSIMEndpoint(MxpiData.certFile(), InetAddress.getByName("localhost"), "admin", "secret");
	}

	@Test
	public void endpointsLogOnAndAWrongPasswordIsHarmless() throws Exception
	{
		File data = MxpiData.ensure();
		AtomicInteger connected = new AtomicInteger();
		// The callback counts real logons. The second isConnected reuses the session already open,
		// so the count stays at 1.
		HPSIMEndpoint endpoint = new HPSIMEndpoint(MxpiData.certFile(), null, "localhost", "admin", "secret", () -> connected.incrementAndGet());
		assertTrue(endpoint.isConnected());
		assertTrue(endpoint.isConnected());
		assertEquals(1, connected.get());
		assertEquals("admin", endpoint.getUserName());
		// A second endpoint made by connect logs on independently. It passes no callback, so the
		// counter is not touched.
		assertTrue(connect().isConnected());

		HPSIMEndpoint late = new HPSIMEndpoint(MxpiData.certFile(), null, "localhost", "late", "pw", () -> connected.incrementAndGet());
		// The user late is not yet in the server's user list, so the logon fails and the callback
		// does not run (the count stays 1).
		assertFalse(late.isConnected());
		assertEquals(1, connected.get());
		// FileWriter in append mode adds the user without losing the existing entries. The next
		// isConnected then tries again, succeeds and runs the callback once more, so the count
		// goes from 1 to 2.
		FileWriter users = new FileWriter(new File(data, "mxpi.properties"), true);
		users.write("user.late=pw\n");
		users.close();
		assertTrue(late.isConnected());
		assertEquals(2, connected.get());
	}

	@Test
	public void certificateLogonNeedsNoTrustStoreAndAFailedConnectLogsOff() throws Exception
	{
		File users = new File(MxpiData.ensure(), "mxpi.properties");
		// The original contents are kept so that finally can restore them whatever the assertion
		// does.
		String before = Files.readString(users.toPath());
		// a management server that answers the certificate request on port 280
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.2", 280), 0);
		// Answers 200 with a length of -1, which means an empty body, then closes the exchange.
		http.createContext("/GetCertificate", x -> { x.sendResponseHeaders(200, -1); x.close(); });
		http.start();
		try
		{
			// With logonAsRootWithCertificate set, the two-argument constructor logs on as root
			// with neither a trust store nor a password.
			Files.writeString(users.toPath(), before + "logonAsRootWithCertificate=true\n");
			assertEquals("root", new HPSIMEndpoint(InetAddress.getByName("127.0.0.2"), "root").getUserName());
		}
		finally
		{
			Files.writeString(users.toPath(), before);
			http.stop(0);
		}

		// no server at all: every logon fails before a connection exists
		String data = System.clearProperty("mxpi.data");
		try
		{
			HPSIMEndpoint endpoint = new HPSIMEndpoint(MxpiData.certFile(), null, "127.0.0.3", "admin", "secret", null);
			assertFalse(endpoint.isConnected());
			endpoint.logoff();
		}
		finally
		{
			System.setProperty("mxpi.data", data);
		}
	}

	private static String attribute(MxpiEZNode node, String name)
	{
		// Returns the value of the first attribute whose name matches exactly, or null when the
		// node has none.
		for (MxpiAttribute attribute : node.getAttributes())
			if (attribute.getName().equals(name))
				return attribute.getValue();
		return null;
	}

	@Test
	public void nodesAreFoundByNameAddressAndSerialAndProduct() throws Exception
	{
		HPSIMEndpoint endpoint = connect();
		MxpiEZNode srv1 = endpoint.getNode("srv1");
		assertEquals("guid-srv1", srv1.getGuid());
		assertEquals("SN100", attribute(srv1, "SerialNumber"));
		assertEquals("srv1", endpoint.getNode("127.0.0.21", new String[0]).getName());
		// SN200 is on more than one node, and the product number decides which: PN-C gives srv3
		// while PN-B, on the next line, gives srv2.
		assertEquals("srv3", endpoint.getNodeBySPN("SN200", "PN-C").getName());
		assertEquals("srv2", endpoint.getNodeBySPN("SN200", "PN-B", new String[0]).getName());
		// With a null product number, the serial alone decides the match.
		assertEquals("srv1", endpoint.getNodeBySPN("CSN100", null).getName());
		assertEquals("public", endpoint.getNodeCredential("srv1", "SNMP"));
		// srv2 has no SNMP credential, so the result is null rather than an exception.
		assertNull(endpoint.getNodeCredential("srv2", "SNMP"));
		assertNull(endpoint.getNode("nosuch"));
		assertNull(endpoint.getNodeBySPN("SN999", "PN-A"));
	}

	@Test
	public void serviceEventsAreTypedAddedAndUpdated() throws Exception
	{
		File data = MxpiData.ensure();
		HPSIMEndpoint endpoint = connect();
		File xsl = new File(m_dir, "event.xsl");
		MxpiData.write(xsl, "<xsl/>");
		// the server holds no such type yet: descriptions and category all differ
		StringBuffer log = new StringBuffer();
		Handler handler = new Handler()
		{
			public void publish(LogRecord r) { log.append(r.getMessage()).append('\n'); }
			public void flush() {}
			public void close() {}
		};
		// The handler is attached only around the constructor, so the log holds just the messages
		// written while the event type is set up.
		Logger.getLogger("com.hp.svctools.HPSIM").addHandler(handler);
		new HPSIMServiceEvent(endpoint, m_dir, xsl);
		Logger.getLogger("com.hp.svctools.HPSIM").removeHandler(handler);
		// All three fields are reported as mismatched, which the comment above explains by the
		// server not yet holding this type.
		assertTrue(log.toString().contains("because shortDescription mis-match longDescription mis-match catagory mis-match"));
		assertEquals("A Service Incident has been reported (Type 4).", endpoint.getEventType(HPSIMServiceEvent.HPSIMSERVICEEVENTNAME).getShortDescription());
		// The XSL is uploaded under the data directory, at m_dir's canonical path followed by
		// config/HPSIMServiceEvent.xsl.
		assertEquals("<xsl/>", Files.readString(new File(data, m_dir.getCanonicalPath() + "/config/HPSIMServiceEvent.xsl").toPath()).trim());

		MxpiEvent event = new MxpiEvent();
		event.setDeviceName("srv1");
		event.setEventState(HPSIMEndpoint.ACTIVEEVENTSTATE);
		// addServiceEvent returns the new event's id as a string, so it is parsed before being
		// used as a notice id.
		int id = Integer.parseInt(HPSIMServiceEvent.addServiceEvent(event, "m1"));
		assertEquals(HPSIMServiceEvent.HPSIMSERVICEEVENTNAME, endpoint.getEvent(id).getEventTypeString());
		// The update finds the event through this notice id, so it must be set before
		// updateServiceEvent is called.
		event.setNoticeID(id);
		event.setEventState(HPSIMEndpoint.COMPLETEDEVENTSTATE);
		HPSIMServiceEvent.updateServiceEvent(event, "m1");
		assertEquals(HPSIMEndpoint.COMPLETEDEVENTSTATE, endpoint.getEvent(id).getEventState());
	}

	@Test
	public void eventDeliveryUploadsItsFilesAndRefreshesTheConfiguration() throws Exception
	{
		File data = MxpiData.ensure();
		File filter = new File(m_dir, "filter.xml");
		File task = new File(m_dir, "task.xml");
		MxpiData.write(filter, "<filter/>");
		MxpiData.write(task, "<task/>");
		// Constructing the delivery object does all the work: it uploads both files and runs the
		// server-side commands.
		new HPSIMEventDelivery(connect(), m_dir, filter, task);
		File setup = new File(data, m_dir.getCanonicalPath() + "/setup");
		assertEquals("<filter/>", Files.readString(new File(setup, "filter.xml").toPath()).trim());
		assertEquals("<task/>", Files.readString(new File(setup, "task.xml").toPath()).trim());
		// hpsimExec.log records the commands run. It must end with the one that names task.xml
		// followed by mxconfigrefresh, so the configuration refresh comes after the task import.
		assertTrue(Files.readString(new File(data, "hpsimExec.log").toPath()).endsWith("task.xml\"\nmxconfigrefresh\n"));
	}

	@Test
	public void nodesAreImportedIntoManagedEntities() throws Exception
	{
		HPSIMEndpoint endpoint = connect();
		// Points the factory at m_dir and the shared in-memory database, with Recorder mapping
		// device types to lowercase.
		ManagedEntityFactoryTest.start(m_dir);
		HashtableIgnoreCase<String, String> local = new HashtableIgnoreCase<String, String>();
		local.put(ManagedEntity.NAME, "local4");
		local.put(ManagedEntity.ENTERED_SERIAL, "CSN400");
		// A local entity that exists before the endpoint is set and carries CSN400. The last
		// lookup shows what a server node does to such an entity.
		ManagedEntityFactory.newEntity(local);
		// From here on, factory lookups consult this endpoint. It is cleared in finally so that
		// other tests do not.
		HPSIMManagedEntity.setHpsimEndpoint(endpoint, m_dir);
		try
		{
			HashtableIgnoreCase<String, String> spn = new HashtableIgnoreCase<String, String>();
			spn.put(ManagedEntity.ENTERED_SERIAL, "CSN100");
			spn.put(ManagedEntity.ENTERED_PRODUCTID, "PN-A");
			// Looking up by entered serial and product imports srv1. It takes its type from
			// Recorder (Server becomes server), its acquired serial and address from the node, and
			// its file name from its full host name.
			ManagedEntity srv1 = ManagedEntityFactory.getManagedEntity(spn);
			assertEquals("guid-srv1", srv1.get("HPSIMUID"));
			assertEquals("server", srv1.getType());
			assertEquals("SN100", srv1.getAcquiredSerialNumber());
			assertEquals("127.0.0.21", srv1.getSystemIp());
			assertEquals("Pat Doe", srv1.getContact());
			assertTrue(new File(m_dir, "srv1.example.test.xml").exists());
			// The imported entity is cached, so a lookup by UID returns the same object.
			assertSame(srv1, ManagedEntityFactory.getManagedEntityByUID(srv1.getUID()));

			HashtableIgnoreCase<String, String> name = new HashtableIgnoreCase<String, String>();
			name.put(ManagedEntity.NAME, "srv2");
			assertEquals("guid-srv2", ManagedEntityFactory.getManagedEntity(name).get("HPSIMUID"));

			// With NAME removed, only the entered serial CSN400 is left as a key. The entity then
			// comes back with srv4's GUID and is also found under srv4.example.test.
			local.remove(ManagedEntity.NAME);
			ManagedEntity srv4 = ManagedEntityFactory.getManagedEntity(local);
			assertEquals("guid-srv4", srv4.get("HPSIMUID"));
			assertSame(srv4, ManagedEntityFactory.getManagedEntityByName("srv4.example.test"));
		}
		finally
		{
			HPSIMManagedEntity.setHpsimEndpoint(null, m_dir);
		}
	}
}
