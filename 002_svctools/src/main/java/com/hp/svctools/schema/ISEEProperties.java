/*
 * Defines string keys for exchanging device, contact and event data as flat name/value tables.
 * Device and Contact are plain key lists whose property() is the constant's own name. Item pairs
 * each outgoing property name with the tag used to read a value from a ManagedEntity and a
 * fallback default. Its static helpers walk Item.values() in declaration order to look constants
 * up and to build Hashtables mapping property name to value, either defaults alone or entity
 * values with gaps filled by defaults. Declaration order matters wherever two items share a tag,
 * because lookups return the first match.
 */
package com.hp.svctools.schema;

import com.hp.svctools.managedentities.ManagedEntity;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public interface ISEEProperties {

	/*****
	 * constants for use externally...
	 */
	public enum Device {
		deviceName,
		OS_Release,
		majorVersion,
		minorVersion,
		machine,
		processorType,
		// in MHz
		processorSpeed,
		processorCount,
		processorSize,
		// in bytes
		totalPhysicalMemory,
		// in bytes
		availablePhysicalMemory,
		// in bytes
		totalVirtualMemory,
		// in bytes
		availableVirtualMemory,
		// string from OS
		architecture,
		// string from OS
		Platform,
		OS_Runtime_Size,
		// if non-null, try getting CPQSDK.XML in this path
		hardwareProvider,
		// is this device "hosted" by a "parent" device?
		hosted,
		ipAddress,
		// if non-null, the current user running SSI
		currentUser,
		// Build number
		buildNo,
		// null or service pack string from OS
		servicePack,
		// the name by which to identify the CPU
		processorName,
		totalPagingSpace,
		usedPagingSpace,
		availablePagingSpace,
		// the location of the Windows directory
		winDir,
		// the location of the %TEMP% directory
		tempDir;

		/**
		 * Every Device constant is declared without arguments, so this always holds the constant's
		 * name as returned by toString().
		 */
		private String m_property;

		private Device() {
			m_property = toString();
		}

		private Device(String property) {
			m_property = property;
		}

		public final String property() {
			return m_property;
		}
	}

	public enum Contact {
		// contact info
		firstName, lastName, emailAddress, companyName, officePhone, street, city, country,

		// optional contact info
		middleInitial, fax, hoursAvailability, jobTitle, postalCode, state, street2, systemLocation,
		additionalContactInfo1, additionalContactInfo2, additionalContactInfo3;

		/**
		 * As in Device, every constant uses the no-argument constructor, so property() returns the
		 * constant's name, e.g. "postalCode".
		 */
		private String m_property;

		private Contact() {
			m_property = toString();
		}

		private Contact(String property) {
			m_property = property;
		}

		public final String property() {
			return m_property;
		}
	}
	
	// Message properties
	public enum Item {

	    /**
	     * Each entry gives, in order, the outgoing property name, the tag read from a
	     * ManagedEntity, and the default used when that read yields nothing. The property name is
	     * not always the constant name: systemVendor is sent as "systemVendorId" and CCAT as
	     * "CCAT_Tag".
	     */
	    problemArea("problemArea",
	        "problemArea", "System Event Analyzer Callout"),

	    problemDescription("problemDescription",
	        "problemDescription", "unknown"),

	    severity("severity",
	        EventDetails.Property.Severity.tag(), "unknown"),

	     // Machine properties
	    machineName("machineName",
	        SystemDetails.Property.SystemName.tag(), "unknown"),

	     productID("productID",
	        SystemDetails.Property.ProductId.tag(), "not available"),

	     /**
	      * systemHostName reads the same SystemName tag as machineName, so both properties get the
	      * same entity value. findByTagName on that tag returns machineName because it is declared
	      * first.
	      */
	     systemHostName("systemHostName",
	        SystemDetails.Property.SystemName.tag(), "unknown"),

	     systemIpAddr("systemIpAddr",
	        ManagedEntity.SYSTEMIP, "unknown"),

	     systemType("systemType",
	        SystemDetails.Property.Type.tag(), "unknown"),

	     systemModelNumber("systemModelNumber",
	        SystemDetails.Property.ModelNumber.tag(), "unknown"),

	     systemSerialNumber("systemSerialNumber",
	         SystemDetails.Property.SerialNumber.tag(), "unknown"),

	     systemProductId("systemProductId",
	         SystemDetails.Property.ProductId.tag(), "unknown"),

	     systemProductNumber("systemProductNumber",
	         SystemDetails.Property.ProductNumber.tag(), "not available"),

	     systemRevision("systemRevision",
	         SystemDetails.Property.Version.tag(), "unknown"),

	     systemSoftwareID("systemSoftwareId",
	         SystemDetails.Property.SoftwareVersion.tag(), "unknown"),

	     systemVendor("systemVendorId",
	         SystemDetails.Property.Manufacturer.tag(), "unknown"),

	     // Event properties
	     eventGenerator("eventGenerator",
	         EventDetails.Property.Source.tag(), "WEBES"),

	     eventID("eventId",
	         EventDetails.Property.ID.tag(), "not available"),

	     // Entity properties
	     business("business",
	         ManagedEntityDetails.Property.Business.tag(), "unknown"),

	     deviceClass("deviceClass",
	         DeviceDetails.Property.Family.tag(), "unknown"),

	     deviceID("deviceId",
	         DeviceDetails.Property.Type.tag(), "unknown"),

	     deviceGUID("deviceGUID",
	         DeviceDetails.Property.GUID.tag(), "unknown"),
	     
	     deviceName("deviceName",
	         ManagedEntity.NAME, "unknown"),

	     deviceType("deviceType",
	         DeviceDetails.Property.Type.tag(), "unknown"),

	     deviceModelNumber("deviceModelNumber",
	         DeviceDetails.Property.ModelNumber.tag(), "unknown"),

	     devicePath("devicePath",
	         DeviceDetails.Property.FQDN.tag(), "unknown"),

	     deviceSerialNumber("deviceSerialNumber",
	         DeviceDetails.Property.SerialNumber.tag(), "unknown"),

	     deviceProductId("deviceProductId",
	         DeviceDetails.Property.ProductId.tag(), "unknown"),

	     deviceProductNumber("deviceProductNumber",
	         DeviceDetails.Property.ProductNumber.tag(), "unknown"),

	     deviceRevision("deviceRevision",
	         DeviceDetails.Property.Version.tag(), "unknown"),

	     deviceVendor("deviceVendorId",
	         DeviceDetails.Property.Manufacturer.tag(), "unknown"),

		// Partner GUID properties
		partnerDeviceGUID("partnerDeviceGUID",
				"partnerDeviceGUID", "unknown"),

		partnerSystemGUID("partnerSystemGUID",
				"partnerSystemGUID", "unknown"),

	     CentralServer("Central_Server_Tag",
	     	 ManagedEntityDetails.Property.CentralServer.tag(), "0"),
	     
	    CCAT("CCAT_Tag",
	    	ManagedEntityDetails.Property.CCAT.tag(), "0"),

	    LegacypmCompaqSystem("Legacy_pmCompaq_System",
    		ManagedEntityDetails.Property.LegacypmCompaqSystem.tag(), "0"),

	     // Entitlement properties
	     systemEntitlementType("systemEntitlementType",
	    	    Entitlement.Property.Type.tag(), "Warranty"),
	     
	     /**
	      * System and device entitlement items read the same tags, so one entity gives both
	      * properties identical values.
	      */
	     deviceEntitlementType("deviceEntitlementType",
	    	   	Entitlement.Property.Type.tag(), "Warranty"),
	     
	     /**
	      * A null default means getPropertyTable() leaves this property out. The entity-based
	      * builders add it only when the entity or the table supplies a non-empty value.
	      */
	     systemEntitlementId("systemEntitlementId",
	     	  Entitlement.Property.ID.tag(), null),
	     
	     deviceEntitlementId("deviceEntitlementId",
	     	 	Entitlement.Property.ID.tag(), null),
	     
	     obligationId("obligationId",
	     	   	Entitlement.Property.ObligationId.tag(), null);

		    private final String m_iseeProperty;
		    private final String m_tagName;
		    private final String m_defaultValue;

		    private Item(String p, String t, String d) {
		   	   m_iseeProperty = p;
		       m_tagName = t;
		       m_defaultValue = d;
		    }

		    public final String tag() {
		    	return m_tagName;
		    }
		    
		    public final String property() {
		       	return m_iseeProperty;
		    }

		    public final String defValue() {
		       	return m_defaultValue;
		    }

		    /**
		     * Scans in declaration order, comparing against the entity tag rather than the
		     * property name. A null or unknown tag yields null, and for shared tags the earliest
		     * constant wins.
		     */
		    static public Item findByTagName(String tag) {
		       if ( tag != null ) {
		          for ( Item n : Item.values() )
		             if ( n.m_tagName != null && n.m_tagName.equals(tag) )
		                return n;
		       }

		       return null;
		    }
		    
		    /**
		     * Matches on the constant's name() rather than on property(). The two differ for items
		     * such as systemVendor, whose property is "systemVendorId".
		     */
		    static public Item findByISEEPropertyName(String x) {
		       if ( x != null ) {
		          for ( Item n : Item.values() )
		             if ( n.name().equals(x) )
		                return n;
		       }

		       return null;
		    }

		    /**
		     * Builds a fresh table mapping each property name to its default. Items with a null
		     * default are skipped because Hashtable refuses null values.
		     */
		    static public Hashtable<String, String> getPropertyTable() {
		       Hashtable<String, String> table = new Hashtable<String, String>();

		       //  look at all the tags
		       for ( Item n : Item.values() ) {
		          if ( n.m_defaultValue != null )
		             table.put(n.m_iseeProperty, n.m_defaultValue);
		       }

		       return table;
		    }

		    /**
		     * The entity must be non-null because e.get is called for every item. Each value comes
		     * from the entity by tag; if that is null or empty, the method falls back to an entry
		     * already in the table under the tag name, then to the default. Since the table starts
		     * empty, only entries put earlier in this same loop can serve as that fallback. For
		     * example, an entity returning "" for the Severity tag gives severity = "unknown".
		     */
		    static public Hashtable<String, String> getPropertyTable(ManagedEntity e) {
		       Hashtable<String, String> table = new Hashtable<String, String>();

		       //  look at all the tags
		       for ( Item n : Item.values() ) {
		          if ( n.m_iseeProperty != null && n.m_tagName != null ) {
			             // get values from the managed entity
			             String val = e.get(n.m_tagName);
			 			 // if the value is not defined use the default value
					     if ( val == null || val.length() == 0 ) {
					     	 // look to see if the value is being set with the property table
					         val = table.get(n.m_tagName);		         
					         // An empty value counts as missing, so "" is never written; it is
					         // replaced by the default, or the property is left out when there is
					         // no default.
					         if ( val == null || val.length() ==0 ) {
					            val = n.m_defaultValue;
					     	 }
					     }
					     // Skipping null keeps Hashtable.put from throwing NullPointerException
					     // when an item has neither a value nor a default.
					     if ( val != null )
				            table.put(n.m_iseeProperty, val);     	                                           	
          	     }
                }

		       return table;
		    }

		    /**
		     * Uses the same resolution as getPropertyTable(ManagedEntity), but writes into the
		     * caller's table and returns that same instance. Entries the caller stored under tag
		     * names serve as fallbacks when the entity has no value. Existing entries under
		     * property names are overwritten whenever a value resolves.
		     */
		    static public Hashtable<String, String> setPropertyTable(Hashtable<String, String> table, ManagedEntity e) {

		       //  look at all the tags
		       for ( Item n : Item.values() ) {
		          if ( n.m_iseeProperty != null && n.m_tagName != null ) {
		             // get values from the managed entity
		             String val = e.get(n.m_tagName);
		 			 // if the value is not defined use the default value
				     if ( val == null || val.length() == 0 ) {
				     	 // look to see if the value is being set with the property table
				         val = table.get(n.m_tagName);		         
				         if ( val == null || val.length() ==0 ) {
				            val = n.m_defaultValue;
				     	 }
				     }
				     if ( val != null )
			            table.put(n.m_iseeProperty, val);                                           	
				}
		    }

		       return table;
		    }

		    /**
		     * Lists property names in declaration order. No constant has a null property name, so
		     * every item appears, including shared-tag pairs such as machineName and
		     * systemHostName.
		     */
		    static public List<String> getPropertyNameList() {
		       List<String> list = new Vector<String>();

		       //  look at all the tags
		       for ( Item n : Item.values() ) {		    	   
		          if ( n.m_iseeProperty != null )
			         list.add(n.m_iseeProperty);
		       }

		       return list;
		    }
		}
}
