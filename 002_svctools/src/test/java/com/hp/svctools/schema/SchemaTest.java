/*
 * Checks the schema lookups: property enums found by tag or by name, entitlement types found by
 * code, name, number or display name, and the ISEE property table built from a managed entity. The
 * last test makes a DefaultManagedEntity in a JUnit temporary folder and checks that
 * getPropertyTable and setPropertyTable fill the same values.
 */
package com.hp.svctools.schema;

import static org.junit.jupiter.api.Assertions.*;

import com.hp.svctools.managedentities.DefaultManagedEntity;
import com.hp.svctools.managedentities.ManagedEntity;
import com.hp.svctools.util.HashtableIgnoreCase;

import java.io.File;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SchemaTest
{
	@Test
	public void propertiesAreFoundByTagThenByName()
	{
		assertSame(SystemDetails.Property.Name, SystemDetails.Property.find("SYSTEM_NAME"));
		assertSame(SystemDetails.Property.SystemName, SystemDetails.Property.find("SystemName"));
		assertSame(SystemDetails.Property.ProductId, SystemDetails.Property.find("PRODUCTID"));
		assertSame(SystemStatus.Property.NewInstallSent, SystemStatus.Property.find(ManagedEntity.NEW_INSTALL_SENT));
		assertSame(Customer.Property.PostalStreet, Customer.Property.find(ManagedEntity.CUSTOMER_STREET));
		assertSame(ManagedEntityDetails.Property.Version, ManagedEntityDetails.Property.find("MANAGED_ENTITY_VERSION"));
		assertSame(EventDetails.Property.Source, EventDetails.Property.find("EVENT_SOURCE_ID"));
		// findByTagValue matches tags only, so "VERSION" is null even though
		// find("MANAGED_ENTITY_VERSION") gives Version.
		assertNull(ManagedEntityDetails.Property.findByTagValue("VERSION"));
		assertNull(DeviceDetails.Property.find("NoSuchProperty"));
		assertNull(Contact.Property.find(null));

		PropertyDefinitions pd = Contact.Property.PhoneNumber.getPD();
		assertEquals("CONTACT_PHONE_NUMBER", pd.tag());
		assertEquals("Contact Phone Number", pd.label());
	}

	@Test
	public void entitlementTypesAreFoundByTextCodeNameAndDisplayName()
	{
		assertSame(Entitlement.Type.Warranty, Entitlement.Type.find("WARR"));
		assertSame(Entitlement.Type.Warranty, Entitlement.Type.find("Warranty"));
		assertSame(Entitlement.Type.CarePackID, Entitlement.Type.findByValue(4));
		assertSame(Entitlement.Type.SAID, Entitlement.Type.findByDisplayName("SA ID"));
		// No type has value 9, while 4 gives CarePackID.
		assertNull(Entitlement.Type.findByValue(9));
		assertNull(Entitlement.Type.find("NoSuchType"));
		// The list of types starts with an empty entry.
		assertEquals("", Entitlement.Type.allTypes()[0]);
		assertEquals("Compaq ID", Entitlement.Type.allDisplayNames()[2]);
	}

	@Test
	public void propertyTablesTakeEntityValuesThenCallerValuesThenDefaults(@TempDir File dir)
	{
		HashtableIgnoreCase<String, String> vars = new HashtableIgnoreCase<String, String>();
		vars.put(ManagedEntity.NAME, "host1");
		vars.put(ManagedEntity.ENTITLEMENT_ID, "E-1");
		ManagedEntity entity = new DefaultManagedEntity(dir, vars, null);

		Hashtable<String, String> table = ISEEProperties.Item.getPropertyTable(entity);
		assertEquals("host1", table.get("machineName"));
		assertEquals("host1", table.get("deviceName"));
		assertEquals("E-1", table.get("systemEntitlementId"));
		// The entity has no product id, so the default "not available" is used; obligationId has
		// no default and stays absent.
		assertEquals("not available", table.get("productID"));
		assertNull(table.get("obligationId"));

		Hashtable<String, String> given = new Hashtable<String, String>();
		given.put("SYSTEM_IP", "127.0.0.9");
		given.put("obligationId", "kept");
		// setPropertyTable fills the caller's table: the tag SYSTEM_IP comes out as systemIpAddr,
		// the caller's obligationId is kept, and machineName comes from the entity.
		ISEEProperties.Item.setPropertyTable(given, entity);
		assertEquals("127.0.0.9", given.get("systemIpAddr"));
		assertEquals("kept", given.get("obligationId"));
		assertEquals(table.get("machineName"), given.get("machineName"));
		// Every key the entity's table holds is one of the listed property names.
		assertTrue(ISEEProperties.Item.getPropertyNameList().containsAll(table.keySet()));
	}
}
