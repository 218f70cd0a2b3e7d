/*
 * Names each property by a tag it is stored under and a label it is shown with. Group and Item are
 * fixed tables of such pairs. Schema enums such as SystemStatus.Property join a group pair and an
 * item pair, and their getPD wraps the joined pair in a new PropertyDefinitions. An instance holds
 * only these two strings and never changes after construction.
 */
package com.hp.svctools.schema;

/**
 * A property definition: the tag a property is stored under and the label it is shown with.
 * Item holds the properties every schema shares, Group the schemas whose tags and labels may
 * carry a prefix (group tag, "_", item tag; group label, " ", item label).
 */
public class PropertyDefinitions {

	/**
	 * Final and set only by the constructor, so a definition handed out by a getPD cannot be
	 * altered by whoever holds it.
	 */
	private final String m_tag;
	private final String m_label;

	/**
	 * Takes tag and label as given, with no checks; a null is simply returned later by tag() or
	 * label().
	 */
	public PropertyDefinitions(String tag, String label) {
		m_tag = tag;
		m_label = label;
	}

	public final String tag() {
		return m_tag;
	}

	public final String label() {
		return m_label;
	}

	/**
	 * Groups of properties, one per schema interface.
	 */
	public enum Group {
		Bundle("BUNDLE", "Bundle"),
		Contact("CONTACT", "Contact"),
		Customer("CUSTOMER", "Customer"),
		Device("DEVICE", "Device"),
		Entitlement("ENTITLEMENT", "Entitlement"),
		Event("EVENT", "Event"),
		Location("LOCATION", "Location"),
		/**
		 * Its tag differs from its constant name: joined prefixes use MANAGED_ENTITY, and labels
		 * use Managed Entity.
		 */
		ManagedEntityDetails("MANAGED_ENTITY", "Managed Entity"),
		System("SYSTEM", "System"),
		/**
		 * Joined with an item, this gives SYSTEM_STATUS plus "_" plus the item tag. For example,
		 * NewInstallSent becomes SYSTEM_STATUS_NEW_INSTALL_SENT, with the label System Status New
		 * Install Sent.
		 */
		SystemStatus("SYSTEM_STATUS", "System Status");

		private final String m_tag;
		private final String m_label;

		private Group(String tag, String label) {
			m_tag = tag;
			m_label = label;
		}

		public final String tag() {
			return m_tag;
		}

		public final String label() {
			return m_label;
		}
	}

	/**
	 * The properties the schemas share. Tags are upper case with "_" between words; the postal
	 * items take the short forms their prefixed keys use (CUSTOMER_STREET, CUSTOMER_CITY, ...).
	 */
	public enum Item {
		AcquiredProductNumber("ACQUIRED_PRODUCT_NUMBER", "Acquired Product Number"),
		AcquiredSerialNumber("ACQUIRED_SERIAL_NUMBER", "Acquired Serial Number"),
		Alias("ALIAS", "Alias"),
		AltPhoneNumber("ALT_PHONE_NUMBER", "Alternate Phone Number"),
		Availability("AVAILABILITY", "Availability"),
		BriefDescription("BRIEF_DESCRIPTION", "Brief Description"),
		Business("BUSINESS", "Business"),
		CCAT("CCAT", "CCAT"),
		CentralServer("CENTRAL_SERVER", "Central Server"),
		ContractId("CONTRACT_ID", "Contract Id"),
		ContractType("CONTRACT_TYPE", "Contract Type"),
		Country("COUNTRY", "Country"),
		DefinitionInProgress("DEFINITION_IN_PROGRESS", "Definition In Progress"),
		Description("DESCRIPTION", "Description"),
		DisplayUID("DISPLAY_UID", "Display UID"),
		EmailAddress("EMAIL_ADDRESS", "Email Address"),
		Evidence("EVIDENCE", "Evidence"),
		Expiry("EXPIRY", "Expiry"),
		Family("FAMILY", "Family"),
		FaxNumber("FAX_NUMBER", "Fax Number"),
		FirmwareVersion("FIRMWARE_VERSION", "Firmware Version"),
		FQDN("FQDN", "FQDN"),
		FRU("FRU", "FRU"),
		FRUDescription("FRU_DESCRIPTION", "FRU Description"),
		FullDescription("FULL_DESCRIPTION", "Full Description"),
		Gestation("GESTATION", "Gestation"),
		/**
		 * This constant shares its name with the nested enum PropertyDefinitions.Group, so code
		 * inside Item that means the enum must qualify it. Its tag under the Contact group would
		 * join to CONTACT_GROUP.
		 */
		Group("GROUP", "Group"),
		GUID("GUID", "GUID"),
		HardwareVersion("HARDWARE_VERSION", "Hardware Version"),
		Hostname("HOSTNAME", "Hostname"),
		ID("ID", "ID"),
		IPAddress("IP_ADDRESS", "IP Address"),
		Key("KEY", "Key"),
		Language("LANGUAGE", "Language"),
		LegacypmCompaqSystem("LEGACY_PM_COMPAQ_SYSTEM", "Legacy pmCompaq System"),
		MacAddress("MAC_ADDRESS", "MAC Address"),
		ManagementURL("MANAGEMENT_URL", "Management URL"),
		Manufacturer("MANUFACTURER", "Manufacturer"),
		ModelNumber("MODEL_NUMBER", "Model Number"),
		Name("NAME", "Name"),
		NewInstallSent("NEW_INSTALL_SENT", "New Install Sent"),
		NotificationMode("NOTIFICATION_MODE", "Notification Mode"),
		Number("NUMBER", "Number"),
		ObligationId("OBLIGATION_ID", "Obligation Id"),
		Originator("ORIGINATOR", "Originator"),
		PagerNumber("PAGER_NUMBER", "Pager Number"),
		PhoneNumber("PHONE_NUMBER", "Phone Number"),
		PortNumber("PORT_NUMBER", "Port Number"),
		PostalCode("POSTALCODE", "Postal Code"),
		/**
		 * Same tag and label as Country, so within one group both join to the same tag. A
		 * first-match lookup such as SystemDetails.Property.findByTagValue then returns whichever
		 * the schema declares first.
		 */
		PostalCountry("COUNTRY", "Country"),
		PostalLocation("LOCATION", "Location"),
		PostalState("STATE", "State"),
		PostalStreet("STREET", "Street"),
		PostalTown("CITY", "City"),
		/**
		 * Unlike ProductNumber's PRODUCT_NUMBER, this tag has no underscore. Tag matching is
		 * exact, so the two never match each other.
		 */
		ProductId("PRODUCTID", "Product Id"),
		ProductNumber("PRODUCT_NUMBER", "Product Number"),
		Salutation("SALUTATION", "Salutation"),
		SCSIAddress("SCSI_ADDRESS", "SCSI Address"),
		SerialNumber("SERIAL_NUMBER", "Serial Number"),
		Severity("SEVERITY", "Severity"),
		SNMPCommunity("SNMP_COMMUNITY", "SNMP Community"),
		SNMPEnterpriseOID("SNMP_ENTERPRISE_OID", "SNMP Enterprise OID"),
		SNMPTrapOID("SNMP_TRAP_OID", "SNMP Trap OID"),
		SoftwareVersion("SOFTWARE_VERSION", "Software Version"),
		SourceId("SOURCE_ID", "Source Id"),
		Subject("SUBJECT", "Subject"),
		Timestamp("TIMESTAMP", "Timestamp"),
		Timezone("TIMEZONE", "Timezone"),
		Title("TITLE", "Title"),
		Type("TYPE", "Type"),
		Version("VERSION", "Version"),
		WarrantyEntitlementCheckURL("WARRANTY_ENTITLEMENT_CHECK_URL", "Warranty Entitlement Check URL"),
		WWN("WWN", "WWN");

		private final String m_tag;
		private final String m_label;

		private Item(String tag, String label) {
			m_tag = tag;
			m_label = label;
		}

		public final String tag() {
			return m_tag;
		}

		public final String label() {
			return m_label;
		}
	}
}
