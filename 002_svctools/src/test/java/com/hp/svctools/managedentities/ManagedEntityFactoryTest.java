/*
 * Exercises ManagedEntityFactory. Entities are created and saved as name.xml in the save
 * directory, found by name, UID, serial and product, address, WWN or SID fragment, then updated,
 * renamed, reloaded and removed. Sites and contacts are kept in the in-memory HSQLDB database
 * through Hibernate. start sets the save directory and the database URL, then calls initialize
 * with a Recorder that notes the UIDs the factory adds and removes. HPSIMEndpointTest uses start
 * as well. vars builds property tables from alternating keys and values.
 */
package com.hp.svctools.managedentities;

import static org.junit.jupiter.api.Assertions.*;

import com.hp.svctools.MxpiData;
import com.hp.svctools.hpsim.HPSIMEndpoint;
import com.hp.svctools.util.HashtableIgnoreCase;

import java.io.File;
import java.io.StringReader;
import java.net.InetAddress;
import java.util.List;
import java.util.Vector;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ManagedEntityFactoryTest
{
	/** the in-memory database of every test of this JVM (Hibernate reads the URL once) */
	public static final String DB = "jdbc:hsqldb:mem:svctools";

	@TempDir
	File m_dir;

	/** Records what the factory tells its callback. */
	public static class Recorder implements ManagedEntityFactoryCallback
	{
		/**
		 * Vector lists record every UID in the order the factory reports it; nothing in them is
		 * ever cleared.
		 */
		public final List<String> m_added = new Vector<String>();
		public final List<String> m_removed = new Vector<String>();

		public void added(ManagedEntity me) { m_added.add(me.getUID()); }
		public void removed(String uid) { m_removed.add(uid); }
		public void reset() {}
		public String HPSIMTypeToTHISType(HashtableIgnoreCase<String, String> properties)
		{
			// Maps a server node's type to a local one by lowercasing it, for example Server to
			// server. A node without DEVICETYPE makes this throw NullPointerException.
			return properties.get(HPSIMManagedEntity.DEVICETYPE).toLowerCase();
		}
	}

	public static Recorder start(File dir)
	{
		// Points the factory at the test's directory and the shared database, then initializes it
		// with a fresh Recorder whose lists start empty.
		ManagedEntityFactory.setSaveDir(dir);
		ManagedEntityFactory.setDbURL(DB);
		Recorder recorder = new Recorder();
		ManagedEntityFactory.initialize(recorder);
		return recorder;
	}

	static HashtableIgnoreCase<String, String> vars(String... keysAndValues)
	{
		HashtableIgnoreCase<String, String> vars = new HashtableIgnoreCase<String, String>();
		// Reads keys and values in pairs. An odd number of arguments throws
		// ArrayIndexOutOfBoundsException at the last key.
		for (int i = 0; i < keysAndValues.length; i += 2)
			vars.put(keysAndValues[i], keysAndValues[i + 1]);
		return vars;
	}

	@Test
	public void createdEntitiesAreWrittenAndFoundByNameUidSerialAndIp()
	{
		Recorder recorder = start(m_dir);
		// Each newEntity writes name.xml at once and reports the new UID to the recorder.
		ManagedEntity a = ManagedEntityFactory.newEntity("alpha", "unknown");
		ManagedEntity b = ManagedEntityFactory.newEntity(vars(ManagedEntity.NAME, "beta", ManagedEntity.ENTERED_SERIAL, "SN1",
				ManagedEntity.ENTERED_PRODUCTID, "P1", ManagedEntity.SYSTEMIP, "127.0.0.5"));

		assertTrue(new File(m_dir, "alpha.xml").exists());
		assertTrue(new File(m_dir, "beta.xml").exists());
		assertTrue(recorder.m_added.contains(a.getUID()) && recorder.m_added.contains(b.getUID()));
		// The count is 2 because start began on an empty temp directory.
		assertEquals(2, ManagedEntityFactory.getSystemCount());
		// Name lookup ignores case, so ALPHA finds alpha.
		assertEquals(a.getUID(), ManagedEntityFactory.getManagedEntityByName("ALPHA").getUID());
		assertSame(b, ManagedEntityFactory.getManagedEntityByUID(b.getUID()));
		assertSame(b, ManagedEntityFactory.getManagedEntity(vars(ManagedEntity.ENTERED_SERIAL, "SN1", ManagedEntity.ENTERED_PRODUCTID, "P1")));
		assertSame(b, ManagedEntityFactory.getManagedEntity(vars(ManagedEntity.SYSTEMIP, "127.0.0.5")));
		// An unknown type name falls back to unknown.
		assertEquals("unknown", ManagedEntityFactory.newEntity("gamma", "no such type").getType());
	}

	@Test
	public void updatesFollowInFileAndCacheAndLoadBack()
	{
		Recorder recorder = start(m_dir);
		ManagedEntity e = ManagedEntityFactory.newEntity("gamma", null);
		assertTrue(e.set("Colour", "blue"));
		e.setSerialNumber("SN7");
		e.setProductNumber("P7");
		e.setModelNumber("M7");
		// setProductNumber also sets PRODUCT, which reads back as P7.
		assertEquals("P7", e.get(ManagedEntity.PRODUCT));
		e.set(vars(ManagedEntity.CUSTOMER_CITY, "Springfield", ManagedEntity.SYSTEMIP, "127.0.0.7"));
		// Renaming moves the file from gamma.xml to delta.xml and drops the old name from the
		// lookups, while serial and product still find the same object.
		ManagedEntityFactory.renameEntity("gamma", "delta");

		assertFalse(new File(m_dir, "gamma.xml").exists());
		assertTrue(new File(m_dir, "delta.xml").exists());
		assertNull(ManagedEntityFactory.getManagedEntityByName("gamma"));
		assertSame(e, ManagedEntityFactory.getManagedEntity(vars(ManagedEntity.ENTERED_SERIAL, "SN7", ManagedEntity.ENTERED_PRODUCTID, "P7")));

		// a second initialize on the directory, as another process would
		ManagedEntityFactory.initialize(recorder);
		// After initialize runs again, the entity is a new object read back from delta.xml with
		// the same UID and properties. Property names are matched ignoring case, so COLOUR finds
		// Colour.
		ManagedEntity back = ManagedEntityFactory.getManagedEntityByName("delta");
		assertNotSame(e, back);
		assertEquals(e.getUID(), back.getUID());
		assertEquals("blue", back.get("COLOUR"));
		assertEquals("Springfield", back.getCustomerCity());
		// The serial-and-product and address indexes are rebuilt from the file, so they point at
		// the reloaded object.
		assertSame(back, ManagedEntityFactory.getManagedEntity(vars(ManagedEntity.ENTERED_SERIAL, "SN7", ManagedEntity.ENTERED_PRODUCTID, "P7")));
		assertSame(back, ManagedEntityFactory.getManagedEntity(vars(ManagedEntity.SYSTEMIP, "127.0.0.7")));
	}

	@Test
	public void removedEntitiesLoseTheirFilesAndAreNotFound()
	{
		Recorder recorder = start(m_dir);
		ManagedEntity one = ManagedEntityFactory.newEntity("one", null);
		ManagedEntity two = ManagedEntityFactory.newEntity(vars(ManagedEntity.NAME, "two", ManagedEntity.SYSTEMIP, "127.0.0.2"));
		ManagedEntity three = ManagedEntityFactory.newEntity("three", null);
		ManagedEntityFactory.newEntity("four", null);

		// remove takes a name, an address and two more criteria. A name alone is enough, and the
		// removed entity is returned.
		assertSame(one, ManagedEntityFactory.remove("one", null, null, null));
		assertFalse(new File(m_dir, "one.xml").exists());
		assertTrue(recorder.m_removed.contains(one.getUID()));
		assertNull(ManagedEntityFactory.getManagedEntityByName("one"));

		ManagedEntityFactory.remove(null, "127.0.0.2", null, null);
		assertFalse(new File(m_dir, "two.xml").exists());
		assertNull(ManagedEntityFactory.getManagedEntityByUID(two.getUID()));

		assertSame(three, ManagedEntityFactory.removeByUID(three.getUID()));
		assertFalse(new File(m_dir, "three.xml").exists());

		ManagedEntityFactory.removeAll();
		assertEquals(0, ManagedEntityFactory.getSystemCount());
		// After removeAll, the save directory holds only factory.txt, which the entity files never
		// replace.
		assertArrayEquals(new String[] { "factory.txt" }, m_dir.list());
	}

	@Test
	public void sitesAndContactsAreKeptInTheDatabase()
	{
		start(m_dir);
		ManagedSite site = ManagedEntityFactory.newManagedSite("HQ");
		site.set(ManagedEntity.CUSTOMER_CITY, "Springfield");
		site.save();
		ManagedContact contact = ManagedEntityFactory.newManagedContact("Pat");
		contact.set(ManagedEntity.PHONE, "555");
		contact.save();
		// Closing the session makes the lookups below go through a new session.
		HibernateSessionFactory.closeSession();

		assertEquals("Springfield", ManagedEntityFactory.getManagedSitebyName("HQ").get(ManagedEntity.CUSTOMER_CITY));
		assertEquals("HQ", ManagedEntityFactory.getManagedSiteByUID(site.getUID()).getName());
		assertEquals("555", ManagedEntityFactory.getManagedContactbyName("Pat").get(ManagedEntity.PHONE));
		assertEquals("Pat", ManagedEntityFactory.getManagedContactByUID(contact.getUID()).getName());
		assertEquals(1, ManagedEntityFactory.sites().size());
		assertEquals(1, ManagedEntityFactory.contacts().size());

		ManagedEntity e = ManagedEntityFactory.newEntity("sited", null);
		e.setSiteId(site.getUID());
		e.setContactId(contact.getUID());
		e.setAltContactId(contact.getUID());
		assertEquals("HQ", e.getSite().getName());
		assertEquals("555", e.getManagedContact().get(ManagedEntity.PHONE));
		assertEquals("Pat", e.getAltManagedContact().getName());
		// No third contact was set, so getHPManagedContact gives null.
		assertNull(e.getHPManagedContact());

		// Deletion goes through fresh lookups. Afterwards the site is not found and no contacts
		// remain.
		ManagedEntityFactory.getManagedSitebyName("HQ").delete();
		ManagedEntityFactory.getManagedContactbyName("Pat").delete();
		assertNull(ManagedEntityFactory.getManagedSitebyName("HQ"));
		assertEquals(0, ManagedEntityFactory.contacts().size());
	}

	@Test
	public void aDuplicateWwnLeavesTheCacheAsItWas() throws Exception
	{
		start(m_dir);
		ManagedEntity a = ManagedEntityFactory.newEntity(vars(ManagedEntity.NAME, "wa", ManagedEntity.WWN, "W1"));
		ManagedEntity b = ManagedEntityFactory.newEntity("wb", null);
		HashtableIgnoreCase<String, String> copy = b.getAll();
		copy.put(ManagedEntity.WWN, "W1");

		// A new entity whose WWN W1 is already held by a makes update throw, and leaves no wc.xml
		// entry in the file-name index.
		assertThrows(Exception.class, () -> ManagedEntityCache.update(new DefaultManagedEntity(m_dir, vars(ManagedEntity.NAME, "wc", ManagedEntity.WWN, "W1"), null)));
		assertNull(ManagedEntityCache.getFilenames().get("wc.xml"));
		// A copy of b with W1 set also fails. b stays under its name, and W1 still finds a.
		assertThrows(Exception.class, () -> ManagedEntityCache.update(new DefaultManagedEntity(m_dir, copy, null)));
		assertSame(b, ManagedEntityFactory.getManagedEntityByName("wb"));
		assertSame(a, ManagedEntityFactory.getManagedEntity(vars(ManagedEntity.WWN, "W1")));

		// the same object, its key changed in place
		b.setWWN("W1");
		assertSame(b, ManagedEntityFactory.getManagedEntityByName("wb"));
		assertSame(b, ManagedEntityFactory.getManagedEntityByUID(b.getUID()));
		// After setWWN on b, a still holds W1, and b is still found by its name and UID.
		assertSame(a, ManagedEntityFactory.getManagedEntity(vars(ManagedEntity.WWN, "W1")));
	}

	@Test
	public void failedSavesAndDeletesAreRolledBack()
	{
		start(m_dir);
		ManagedContact contact = new ManagedContact();
		contact.setName("x".repeat(300));
		// A 300-character name makes save throw. Afterwards no transaction is left active in the
		// current session.
		assertThrows(RuntimeException.class, contact::save);
		assertFalse(HibernateSessionFactory.currentSession().getTransaction().isActive());

		ManagedSite site = ManagedEntityFactory.newManagedSite("Gone");
		ManagedContact gone = ManagedEntityFactory.newManagedContact("Gone");
		// After the session is closed, the rows are deleted through fresh lookups, which leaves
		// site and gone as stale objects. Deleting each one again throws, and no transaction stays
		// active.
		HibernateSessionFactory.closeSession();
		ManagedEntityFactory.getManagedSitebyName("Gone").delete();
		ManagedEntityFactory.getManagedContactbyName("Gone").delete();
		assertThrows(RuntimeException.class, site::delete);
		assertFalse(HibernateSessionFactory.currentSession().getTransaction().isActive());
		assertThrows(RuntimeException.class, gone::delete);
		assertFalse(HibernateSessionFactory.currentSession().getTransaction().isActive());
		// Closes the session so that the next test starts with a new one.
		HibernateSessionFactory.closeSession();
	}

	@Test
	public void anHpsimNodeWithAnUnmappedNullAttributeIsReadAndLoggedAtFine() throws Exception
	{
		start(m_dir);
		// A node file whose Rack attribute is the text null, an attribute without a mapping to an
		// entity property.
		MxpiData.write(new File(MxpiData.ensure(), "nodes/rack1.properties"),
				"guid=guid-rack1\nhostname=rack1.example.test\nDeviceType=Server\nRack=null");
		List<String> logged = new Vector<String>();
		Handler handler = new Handler()
		{
			public void publish(LogRecord record) { logged.add(record.getMessage()); }
			public void flush() {}
			public void close() {}
		};
		Logger logger = Logger.getLogger("com.hp.svctools.HPSIM");
		Level level = logger.getLevel();
		// The level is raised to FINE so the entity-data message is published. The old level is
		// restored in finally.
		logger.setLevel(Level.FINE);
		logger.addHandler(handler);
		HPSIMManagedEntity.setHpsimEndpoint(new HPSIMEndpoint(MxpiData.certFile(), InetAddress.getByName("localhost"), "admin", "secret"), m_dir);
		try
		{
			// The node is found by its short name and imported with its GUID despite the null
			// attribute.
			assertEquals("guid-rack1", HPSIMManagedEntity.getEntity("rack1", null, null, null).get("HPSIMUID"));
			assertTrue(logged.stream().anyMatch(m -> m.startsWith("HPSIM returned Entity data")));
		}
		finally
		{
			HPSIMManagedEntity.setHpsimEndpoint(null, m_dir);
			logger.removeHandler(handler);
			logger.setLevel(level);
		}
	}

	private static Element sid(String properties) throws Exception
	{
		// Wraps the properties in the fragment shape that SIDBuilder produces, HP_OOSIdentifiers,
		// CSID and a SYSTEM_IDENTIFIERS Section. The root is detached so the element stands
		// without its document.
		return new SAXBuilder().build(new StringReader("<HP_OOSIdentifiers><CSID><Section name=\"SYSTEM_IDENTIFIERS\">"
				+ properties + "</Section></CSID></HP_OOSIdentifiers>")).detachRootElement();
	}

	@Test
	public void sidFindsTheEntityByFqdnOrBySerialAndProduct() throws Exception
	{
		start(m_dir);
		ManagedEntity byName = ManagedEntityFactory.newEntity("sid1.example.test", null);
		ManagedEntity bySerial = ManagedEntityFactory.newEntity(vars(ManagedEntity.NAME, "sid2",
				ManagedEntity.ACQUIRED_SERIAL, "ASN9", ManagedEntity.ACQUIRED_PRODUCTID, "APN9"));

		// An FQDN equal to an entity's name finds that entity.
		assertSame(byName, ManagedEntityFactory.getManagedSystemBySid("m1",
				sid("<Property name=\"FQDN\" value=\"sid1.example.test\"/>")));
		// Without an FQDN, the serial and product are matched against the acquired values, not the
		// entered ones.
		assertSame(bySerial, ManagedEntityFactory.getManagedSystemBySid("m2",
				sid("<Property name=\"AutoDetectedSystemSerialNumber\" value=\"ASN9\"/><Property name=\"ProductId\" value=\"APN9\"/>")));
		// An FQDN that no entity has gives null.
		assertNull(ManagedEntityFactory.getManagedSystemBySid("m3", sid("<Property name=\"FQDN\" value=\"sid3.example.test\"/>")));
	}
}
