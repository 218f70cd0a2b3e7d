/*
 * Pins down the two-key tables used by the managed-entity code. Each value is held under a key1
 * such as a UID and a key2 such as an address, file name, WWN, serial-and-product ExtendedKey or
 * host name. When a second key1 claims a key2 that is already held, it takes the key2, and a key1
 * re-registered with add waits as a duplicate that is promoted when the holder is removed. The
 * tests run the same sequences on the exact and case-ignoring variants and on ExtendedKey matching
 * with and without the extension, and finish with HashtableIgnoreCase's spelling rules.
 */
package com.hp.svctools.managedentities;

import static org.junit.jupiter.api.Assertions.*;

import com.hp.svctools.util.HashtableIgnoreCase;

import java.util.Hashtable;

import org.junit.jupiter.api.Test;

public class KeyedTablesTest
{
	@Test
	public void doubleKeyedTablesPromoteTheDuplicateWhenThePrimaryGoes()
	{
		DoubleKeyedHashtable<String> exact = new DoubleKeyedHashtable<String>("ip", null, true);
		// put returns the value that already held key2, and null for a new key2.
		assertNull(exact.put("u1", "127.0.0.1", "one", false));
		// u2 takes the address, and put reports the value it displaced, one.
		assertEquals("one", exact.put("u2", "127.0.0.1", "two", false));
		// add registers u1 again for the same address. Because u2 now holds it, u1 only waits as
		// the duplicate, and get by address still answers two.
		exact.add("u1", "127.0.0.1", "one");
		assertEquals("two", exact.get(null, "127.0.0.1"));
		// Removing the holder returns its value and promotes the waiting u1, so the address
		// answers one again.
		assertEquals("two", exact.remove("u2"));
		assertEquals("one", exact.get(null, "127.0.0.1"));
		assertEquals("one", exact.get("u1"));

		DoubleKeyedHashtableIgnoreCase<String> names = new DoubleKeyedHashtableIgnoreCase<String>("names", null, true);
		names.put("u1", "Host.xml", "one", false);
		assertEquals("one", names.put("u2", "HOST.XML", "two", false));
		names.add("u1", "host.xml", "one");
		assertEquals("two", names.get(null, "host.XML"));
		// toHashtableIgnoreCase(false) gives the key in its first spelling, Host.xml, not the
		// later HOST.XML or host.xml.
		assertEquals("Host.xml", names.toHashtableIgnoreCase(false).keys().nextElement());
		// key1 is matched ignoring case as well, so U2 removes u2.
		names.remove("U2");
		assertEquals("one", names.get(null, "HOST.xml"));
	}

	@Test
	public void removingTheWaitingValueKeepsTheHolderUnderKey2()
	{
		DoubleKeyedHashtable<String> exact = new DoubleKeyedHashtable<String>("ip", null, true);
		exact.put("x1", "10.5.5.5", "x", false);
		exact.put("y1", "10.5.5.5", "y", false);
		exact.add("x1", "10.5.5.5", "x");
		// With the last argument true, put answers z, yet get for z1 later finds nothing, so z1 is
		// not stored.
		assertEquals("z", exact.put("z1", "10.5.5.5", "z", true));
		// Removing the waiting duplicate returns null and leaves y as the holder under the
		// address.
		assertNull(exact.remove("x1"));
		assertEquals("y", exact.get(null, "10.5.5.5"));
		assertNull(exact.get("z1"));

		DoubleExtendedKeyedHashtable<String> espn = new DoubleExtendedKeyedHashtable<String>("espn", null, true);
		espn.put("x1", new ExtendedKey("SN1", "P1"), "x", false);
		espn.put("y1", new ExtendedKey("SN1", "P1"), "y", false);
		espn.add("x1", new ExtendedKey("SN1", "P1"), "x");
		espn.remove("x1");
		assertEquals("y", espn.get(new ExtendedKey("SN1", "P1"), false));
		// Once the holder is removed with no duplicate waiting, the key is empty.
		espn.remove("y1");
		assertNull(espn.get(new ExtendedKey("SN1", "P1"), false));
	}

	@Test
	public void removingAKey1ThatLostKey2ToAnotherKeepsTheNewHolder()
	{
		DoubleKeyedHashtable<String> exact = new DoubleKeyedHashtable<String>("WWN", null, false);
		exact.put("u1", "W1", "same", false);
		exact.put("u2", "W1", "same", false);
		// When u2 takes W1 from u1, removing u1 returns null and does not touch W1, which stays
		// with u2.
		assertNull(exact.remove("u1"));
		assertEquals("same", exact.get(null, "W1"));

		DoubleKeyedHashtableIgnoreCase<String> files = new DoubleKeyedHashtableIgnoreCase<String>("filename", null, false);
		files.put("u1", "a.xml", "same", false);
		files.put("u2", "A.XML", "same", false);
		assertNull(files.remove("U1"));
		assertEquals("same", files.get(null, "a.xml"));

		DoubleExtendedKeyedHashtable<String> aspn = new DoubleExtendedKeyedHashtable<String>("ASPN", null, false);
		aspn.put("u1", new ExtendedKey("SN1", "P1"), "same", false);
		aspn.put("u2", new ExtendedKey("SN1", "P1"), "same", false);
		assertNull(aspn.remove("u1"));
		assertEquals("same", aspn.get(new ExtendedKey("SN1", "P1"), false));

		DoubleExtendedKeyedHashtableIgnoreCase<String> names = new DoubleExtendedKeyedHashtableIgnoreCase<String>("hostnames", null, true);
		names.put("u1", new ExtendedKey("host.example.test"), "same", false);
		names.put("u2", new ExtendedKey("HOST.Example.Test"), "same", false);
		assertNull(names.remove("u1"));
		assertEquals("same", names.get(new ExtendedKey("host.example.test"), false));
		// Here the holder u2 is removed and its value is returned. With no holder left, even the
		// bare host finds nothing, though extension matching is requested.
		assertEquals("same", names.remove("u2"));
		assertNull(names.get(new ExtendedKey("host"), true));
	}

	@Test
	public void extendedKeysIgnoringCaseMatchTheExtensionInAnyCase()
	{
		ExtendedKeyHashtableIgnoreCase<String> names = new ExtendedKeyHashtableIgnoreCase<String>();
		names.put(new ExtendedKey("host.Example.Test"), "one");
		assertEquals("one", names.get(new ExtendedKey("HOST.example.test"), false));
		// A key that differs only in case replaces the value under the existing entry instead of
		// adding a second one.
		names.put(new ExtendedKey("Host.EXAMPLE.test"), "two");
		assertEquals("two", names.get(new ExtendedKey("host.example.TEST"), false));
	}

	@Test
	public void extendedKeysMatchTheExtensionOnlyWhenAsked()
	{
		DoubleExtendedKeyedHashtable<String> exact = new DoubleExtendedKeyedHashtable<String>("espn", null, true);
		exact.put("u1", new ExtendedKey("SN1", "P1"), "one", false);
		// With true, a key whose product part differs (P2 against P1) still matches on the serial.
		// With false, the next line needs both parts equal.
		assertEquals("one", exact.get(new ExtendedKey("SN1", "P2"), true));
		assertNull(exact.get(new ExtendedKey("SN1", "P2"), false));
		// The serial part is compared case-sensitively in this exact table, so sn1 does not match
		// SN1 even with true.
		assertNull(exact.get(new ExtendedKey("sn1", "P1"), true));
		assertEquals("two", exact.put("u2", new ExtendedKey("SN1", "P1"), "two", true));
		exact.add("u2", new ExtendedKey("SN1", "P1"), "two");
		assertEquals("one", exact.get(new ExtendedKey("SN1", "P1"), false));
		exact.remove("u1");
		assertEquals("two", exact.get(new ExtendedKey("SN1", "P1"), false));

		DoubleExtendedKeyedHashtableIgnoreCase<String> names = new DoubleExtendedKeyedHashtableIgnoreCase<String>("hostnames", null, true);
		names.put("u1", new ExtendedKey("host.example.test"), "one", false);
		names.put("u2", new ExtendedKey("host.other.test"), "two", false);
		assertEquals("one", names.get(new ExtendedKey("HOST.Example.Test"), false));
		assertEquals("two", names.get(new ExtendedKey("host.other.test"), false));
		// While two names start with host, the bare host with false matches none of them.
		assertNull(names.get(new ExtendedKey("host"), false));
		names.remove("u2");
		assertEquals("one", names.get(new ExtendedKey("host.third.test"), true));
		// With one host name left, the bare host finds it even with false.
		assertEquals("one", names.get(new ExtendedKey("host"), false));
	}

	@Test
	public void hashtableIgnoreCaseKeepsTheFirstSpelling()
	{
		HashtableIgnoreCase<String, String> table = new HashtableIgnoreCase<String, String>();
		table.put("SerialNumber", "S1");
		// Putting under a key that differs only in case returns the old value, replaces it, and
		// keeps the first spelling.
		assertEquals("S1", table.put("SERIALNUMBER", "S2"));
		assertEquals("{SerialNumber=S2}", table.toString());
		// The copy is independent: emptying it leaves table unchanged.
		HashtableIgnoreCase<String, String> copy = new HashtableIgnoreCase<String, String>(table);
		assertTrue(copy.containsKey("serialnumber"));
		assertEquals("S2", copy.remove("serialNUMBER"));
		assertTrue(copy.isEmpty());
		assertFalse(table.isEmpty());
		// Clearing the key set empties the table itself. A key put afterwards keeps its own new
		// spelling.
		table.keySet().clear();
		assertNull(table.get("serialnumber"));
		table.put("serialnumber", "S3");
		assertEquals("{serialnumber=S3}", table.toString());
		assertTrue(table instanceof Hashtable);
	}
}
