package com.hp.svctools.managedentities;

import com.hp.svctools.schema.Contact;
import com.hp.svctools.schema.Customer;
import com.hp.svctools.schema.Entitlement;
import com.hp.svctools.schema.ManagedEntityDetails;
import com.hp.svctools.schema.SystemDetails;
import com.hp.svctools.schema.SystemStatus;
import com.hp.svctools.util.HashtableIgnoreCase;

/**
 * This is the interface for accessing and managing managed entities. All entities
 * have a few required attributes, though they may not make sense for every managed entity. 
 * These required attributes are: <br/>
 * serial number<br/>product number<br/>
 * model number<br/>
 * type<br/> loadedtype<br/> customer contact<br/>
 * customer phone<br/>customer email<br/> MEInstance, <br/>location<br/>
 * have a set method. Sometimes these attributes will have synonyms. For example, serial number
 * is also a WWN. The set and get only handle <code>THIS2HPSIMMapping</code>. If other attributes 
 * are needed the user should use the other set method. 
 * <p>The auxillariy properties tags given by this interface are for compatibility, however,
 * the general rule is to use non-required properties, since these likely not to be
 * meaningfully mapped to the HPSIM CI Data record. {@link #getUIFriendlyName()} in particular
 * should never be used.    
 *  
 */
public interface ManagedEntity {
	
	/**
	 * Version of entities.
	 */
	public final static String managedEntityVersion = "1.0";
	
	/**
	 * Keys built from tag() or text() take their text from the schema classes.
	 * managedEntityVersion above is a value; this one is a key.
	 */
	public final static String MANAGEDENTITYVERSION = ManagedEntityDetails.Property.Version.tag();
	
	/** This is a customized field for users. */
	public final static String UIFRIENDLYNAME = "UI_FRIENDLY_NAME";
	public static final String DISPLAYUID = SystemDetails.Property.DisplayUID.tag();
	public static final String TIMEZONE = SystemDetails.Property.Timezone.tag();
	/**
	 * Entered and acquired numbers sit under separate keys, so a value acquired from the entity
	 * never overwrites what the user typed.
	 */
	public final static String ENTERED_SERIAL = SystemDetails.Property.SerialNumber.tag();
	public final static String ACQUIRED_SERIAL = SystemDetails.Property.AcquiredSerialNumber.tag();
	
	public final static String MODEL  = SystemDetails.Property.ModelNumber.tag();
	/** The key of getProductNumber and setProductNumber, the same as ENTERED_PRODUCTID. */
	public final static String PRODUCT  = SystemDetails.Property.ProductId.tag();
	public final static String NAME = SystemDetails.Property.Name.tag();
	/**
	 * Keys given as literals, like this one, are not schema tags. Changing the text changes the
	 * key, and values stored under the old text are no longer found.
	 */
	public final static String SYSTEMIP = "SYSTEM_IP";
	public final static String ENTERED_PRODUCTID = SystemDetails.Property.ProductId.tag();
	public final static String ACQUIRED_PRODUCTID = "ACQUIRED_SYSTEM_PRODUCTID";
	public final static String ACQUIRED_MACADDRESS = "ACQUIRED_MACADDRESS";
	public final static String LOCATION = "PHYSICAL_LOCATION";
	public final static String TYPE = SystemDetails.Property.Type.tag();
	public static final String DEFINITION_IN_PROGRESS = SystemDetails.Property.DefinitionInProgress.tag();
	public final static String WWN = "WORLDWIDE_NAME";
	/**
	 * GUID and UUID are the same key, so in any property map setting one overwrites the other.
	 */
	public final static String GUID = "UUID";
	public static final String UUID = "UUID";
	/**
	 * This key comes from the status tags, not the system detail tags above.
	 */
	public static final String NEW_INSTALL_SENT = SystemStatus.Property.NewInstallSent.tag();
	/**
	 * Literal keys, one per contact slot: the main contact, the alternate and the one named
	 * HPCONTACT_ID.
	 */
	public final static String CONTACT_ID = "CONTACT_ID";
	public final static String ALTCONTACT_ID = "ALTCONTACT_ID";
	public final static String HPCONTACT_ID = "HPCONTACT_ID";
	
	/**
	 * ManagedContact.get and set handle exactly CONTACT (its name), PHONE, ALT_PHONE, EMAIL,
	 * LANGUAGE and AVAILABILITY (its contact hours). CONTACT_TYPE, TITLE, SALUTATION and FAX are
	 * not among them.
	 */
	public final static String CONTACT_TYPE = Contact.Property.Type.tag();
	public static final String TITLE = Contact.Property.Title.tag();
	public static final String SALUTATION = Contact.Property.Salutation.tag();
	public final static String CONTACT = Contact.Property.Name.tag();
	public final static String PHONE = Contact.Property.PhoneNumber.tag();
	public static final String ALT_PHONE = Contact.Property.AltPhoneNumber.tag();
	public final static String EMAIL = Contact.Property.EmailAddress.tag();
	public static final String FAX = Contact.Property.FaxNumber.tag();
	public static final String LANGUAGE = Contact.Property.Language.tag();
	public static final String AVAILABILITY = Contact.Property.Availability.tag();

	/**
	 * Three literal keys for additional contact info; their getters are named getAddnlCi1,
	 * getAddn2Ci1 and getAddn3Ci1.
	 */
	public static final String ADDNLCI1 = "CONTACT_ADDNL1";
	public static final String ADDNLCI2 = "CONTACT_ADDNL2";
    public static final String ADDNLCI3 = "CONTACT_ADDNL3";
	
	/**
	 * ManagedSite does not handle SITE_ID; the site's own name uses ManagedSite.SITE_NAME_TAG.
	 */
	public static final String SITE_ID = "SITE_ID";
	/**
	 * ManagedSite.get and set match these CUSTOMER_* keys, so a site is read and written with the
	 * same keys as an entity's customer address. CUSTOMER_NAME maps to the site's company name and
	 * CUSTOMER_CITY to its city.
	 */
	public final static String CUSTOMER_NAME = Customer.Property.Name.tag();
	public static final String CUSTOMER_STREET = Customer.Property.PostalStreet.tag();
	public static final String CUSTOMER_STREET2 = "CUSTOMER_STREET2";
	public static final String CUSTOMER_CITY = Customer.Property.PostalTown.tag();
	public static final String CUSTOMER_STATE = Customer.Property.PostalState.tag();
	public static final String CUSTOMER_COUNTRY = Customer.Property.PostalCountry.tag();
	public static final String CUSTOMER_POSTALCODE = Customer.Property.PostalCode.tag();
	/**
	 * COUNTRY is a separate literal key from CUSTOMER_COUNTRY; ManagedSite reads and writes only
	 * CUSTOMER_COUNTRY.
	 */
	public final static String OLD_COUNTRY = "COUNTRY";
	public static final String ENTITLEMENT_ID  = Entitlement.Property.ID.tag();
	public static final String OBLIGATION_ID  = Entitlement.Property.ObligationId.tag();
	public static final String ENTITLEMENT_TYPE  = Entitlement.Property.Type.tag();
	
	/**
	 * Text forms of the entitlement types. getEntitlementType returns a String, while
	 * setEntitlementType takes the int codes below instead.
	 */
	public static final String SYSTEMHANDLE  = Entitlement.Type.SystemHandle.text();
	public static final String SAID  = Entitlement.Type.SAID.text();
	public static final String WARRANTY  = Entitlement.Type.Warranty.text();
	public static final String CAREPACKID  = Entitlement.Type.CarePackID.text();
	public static final String COMPAQID  = Entitlement.Type.CompaqID.text();	
	/**
	 * The first slot is a blank choice ahead of the five named types; keep the order in step with
	 * the int codes below.
	 */
	public static final String[] ENTITLEMENT_TYPES  = {
			"", SYSTEMHANDLE, SAID, WARRANTY, CAREPACKID, COMPAQID
	};
	/**
	 * Int codes for setEntitlementType; their values come from the schema class.
	 */
	public static final int ENTITLEMENT_NONE = Entitlement.Type.None.numeric();
	public static final int ENTITLEMENT_SYSTEMHANDLE  = Entitlement.Type.SystemHandle.numeric();
	public static final int ENTITLEMENT_SAID  = Entitlement.Type.SAID.numeric();
	public static final int ENTITLEMENT_WARRANTY=  Entitlement.Type.Warranty.numeric();
	public static final int ENTITLEMENT_CARKPACKID=  Entitlement.Type.CarePackID.numeric();
	public static final int ENTITLEMENT_COMPAQID=  Entitlement.Type.CompaqID.numeric();
	
	public static final String PASSWORD_KEY = "!encrypted!";
	/**
	 * Delete this enitity from storage. 
	 */
	public void delete();


	/**
	 * @return SerialNumber.
	 */
	public String getSerialNumber();

	/** The acquired serial number is not set by the UI, it is set by an acquired managed entity. 
	 * @return serial number that was acqurired for this managed entity.
	 */
	public String getAcquiredSerialNumber();
	
	/**
	 * Get the serial number for display. Builds the management processor serial number if the entity is blade, otherwise
	 * get the serial number.
	 * @return SerialNumber.
	 */
	public String getSerialNumberToDisplay();

	/**
	 * @return ProductNumber.
	 */
	public String getProductNumber();

	/** The acquired Product number is not set by the UI, it is set by an acquired managed entity.
	 * @return
	 */
	public String getAcquiredProductNumber();
	
	/**
	 * @return ManagedEntity Name.
	 */
	public String getName();

	/**
	 * @return ModelNumber.
	 */
	public String getModelNumber();

	/**
	 * @return Customer contact.
	 */
	public String getContact();

	/**
	 * @return Customer Phone.
	 */
	public String getPhone();

	/**
	 * @return Customer email.
	 */
	public String getEmail();

	/** @return the physical location of the entity. */
	public String getLocation();
	
	/**
	 * @return METype.
	 */
	public String getType();

	/**
	 * @return soft copy of METype if any.
	 */
	public String getLoadedType();

	/**
	 * @return Fax
	 */
	public String getFax();

	/**
	 * @return Addn'l field 1
	 */
	public String getAddnlCi1();

	/**
	 * @return Addn'l field 2
	 */
	public String getAddn2Ci1();

	/**
	 * @return Addn'l field 3
	 */
	public String getAddn3Ci1();

	/**
	 * @return Customer name
	 */
	public String getCustomerName();

	/**
	 * @return Customer Street
	 */
	public String getCustomerStreet();
	
	/**
	 * @return Customer Street2
	 */
	public String getCustomerStreet2();

	/**
	 * @return Customer City
	 */
	public String getCustomerCity();

	/**
	 * @return Customer State
	 */
	public String getCustomerState();

	/**
	 * @return Customer Postal Code
	 */
	public String getCustomerPostalCode();

	/**
	 * @return Customer Country
	 */
	public String getCountry();

	/**
	 * @return one of SA, WARRANTY, COMPAQID, etc 
	 */
	public String getEntitlementType();
	/**
	 * @return the entitlement Id, user visible CI, if any
	 */
	public String getEntitlementId();
	/** @return obligation id if set, which is used for external sales viewing. */
	public String getObligationId();
	
	/**
	 * @return get the id for the managed entity as specified by the user. 
	 */
	public String getUIFriendlyName();
	
	/** @return a worldwide name or "" if not set */
	public String getWWN();

	/**
	 * Warning: UUID for PRDIs and WWNs may not be the same.
	 * @return UUID, or "" if not set
	 */
	public String getUUID();

	/** @return the MAC address, may be null. */
	public String getMac();
	
	/**
	 * NOTE: the returned value may not be up-to-date.
	 * @param propName one of NAME, SERIAL, PRODUCT, etc. 
	 * @return the requested property.
	 */	
	public String get(String propName);

	/**
	 * Get a property based upon the HPSIM CI data record.
	 * @param propName
	 * @return the property value, or null if not set in the ME context
	 */
	public String gets(String propName);
	
	/**
	 * Set name.
	 * @param name
	 */
	public void setName(String name);
	
	/**
	 * Set serial.
	 * @param s
	 */
	public void setSerialNumber(String s);

	/**  
	 * @param s
	 */
	public void setAcquiredSerialNumber(String s);

	/**
	 * Set Product.
	 * @param p
	 */
	public void setProductNumber(String p);

	/**  
	 * @param p
	 */
	public void setAcquiredProductNumber(String p);

	/**
	 * Set Model.
	 * @param m
	 */
	public void setModelNumber(String m);

	/**
	 * Set Contact.
	 * @param c
	 */
	public void setContact(String c);

	/**
	 * Set Phone.
	 * @param p
	 */
	public void setPhone(String p);

	/**
	 * Set Email.
	 * @param e
	 */
	public void setEmail(String e);

	/**
	 * Set Location.
	 * @param l
	 */
	public void setLocation(String l);
	
	/**
	 * Set the type. May be null if the managed entity is not complete.
	 */
	public void setType();

	/**
	 * Set Fax.
	 * @param f
	 */
	public void setFax(String f);
	
	/**
	 * Set 1st additional contact info.
	 * @param k
	 */
	public void setAddnlCi1(String k);
	
	/**
	 * Set 2nd additional contact info.
	 * 
	 * @param k
	 */
	public void setAddn2Ci1(String k);
	
	/**
	 * Set 3rd additional contact info.
	 * 
	 * @param k
	 */
	public void setAddn3Ci1(String k);

	/**
	 * Set customer name.
	 * @param n
	 */
	public void setCustomerName(String n);

	/**
	 * Set customer street.
	 * @param s
	 */
	public void setCustomerStreet(String s);

	/**
	 * Set customer street2.
	 * @param s
	 */
	public void setCustomerStreet2(String s);

	/**
	 * Set customer ctiy.
	 * @param c
	 */
	public void setCustomerCity(String c);

	/**
	 * Set customer state.
	 * @param s
	 */
	public void setCustomerState(String s);

	/**
	 * Set customer postal code.
	 * @param c
	 */
	public void setCustomerPostalCode(String c);

	/**
	 * Set customer country.
	 * @param c
	 */
	public void setCountry(String c);
	
	/**
	 * Set the entitlement type. Either 0, SYSTEMHANDLE, WARRANTY, etc.
	 * @param type
	 */
	public void setEntitlementType(int type);

	/**
	 * Set the entitlement Id.
	 * @param id
	 */
	public void setEntitlementId(String id);
	
	/**
	 * Set the obligation id.
	 * @param id
	 */
	public void setObligationId(String id);
	
	/**
	 * Set the user friendly name.
	 * @param uiFriendlyName
	 */
	public void setUIFriendlyName(String uiFriendlyName);
	
	/**
	 * Set a property in the ME context. May override the HPSIM CI Data record.
	 * @param key
	 * @param value
	 * @return true if the value was set.
	 */
	public boolean set(String key, String value);
	
	/**
	 * Set attributes. 
	 * @param values
	 * @return true if action completed successfully
	 */
	public boolean set(HashtableIgnoreCase<String, String> values);
	
	/** Get all help by this entity, if information is no longer available, an empty
	 * string is in the hashtable. The result <b>does</b> hold all key values.
	 * @param values attributes to hold results 
	 */
	public void get(HashtableIgnoreCase<String, String> values);
	
	/**
	 * Get attributes for this entity.
	 * @return the attributes
	 */
	public HashtableIgnoreCase<String, String> getAll();
	
	/**
	 * @return the non-empty name that is set for this managedentity. 
	 */
	public String getStorageName();
	
	/** @return true if the entity is complete and valid. */
	public boolean exists();

	/**
	 * @return true if the storage name should be checked for conflict.
	 */
	public boolean isStorageNameRevised();
	
	/**
	 * Make the model/product/name/serialnumber consistent with one another.
	 * Note: for PDRIs acquired serial number and product need to be the
	 * cig base serial number, sada and product.
	 * @return all modifications.
	 */
	public HashtableIgnoreCase<String, String> makeConsistent();
	
	/** Delete the acquired, serial, identifying properties only ONLY use when updating
	 * acquired properties in the cache, since {@link #makeConsistent()} will not delete the properties.
	 * 	 */
	public void deleteAcquired();
	
	/**
	 * @return the unique id for this managed entity.
	 */
	public String getUID();
	
	/**
	 * Update the state of this managed entity from the HPSIM data record.
	 * @return true if the state may have changed from the previous state of this object.
	 */
	public boolean refresh();
	  
	/**
	 * @return unique string for this managed entity.
	 */
	public String getIdentityString();
	
	/**
	 * @return  true if the managed entity has a hard key, currently either a serial, product  or wwn exists
	 * (the entity is perfectly climbable), 
	 * if only a "soft" key exists, then the entity is either not climable or not perfectly climbable, though this was not yet determined.
	 */
	public boolean hasStrongKey();
	
	/**
	 * Set the indicated key as actice.
	 * @param key
	 */
	public void keyActive(String key);
	
	/**
	 * Set the indicated key as inactive.
	 * @param key
	 */
	public void keyInActive(String key);
	
	/* Write out the keys to permanent storage. */
	public void writeKeys();
	
	/**
	 * Set the soft keys. This is useful when the keys wer not read from persistent storage, but from the wire.
	 * @param keys
	 */
	public void setSoftkeys(HashtableIgnoreCase<String, String> keys);
	
	/** @return true if this managed entity is a current CI key. */
	public boolean isKeyActive(String key);
	
	/**
	 * Test if the following are consistent:
	 * <ol>
	 * <li>model numbers and blade bay number - type = blade
	 * <li>SADA (the first portion of the serial number) and blade bay number
	 * <li>the first portion of the serial number is a PRDI
	 * <ol>
	 * <p>Type consistency is a test that must be performed in any key, since it is possible
	 * to enter the type, then in next page key based upon a product number, and the the type
	 * would be wrong.
	 * 
	 * @return true if consistent.
	 */
	public boolean isTypeConsistent();

	/** This is something of the incarnation of GIN, it is a customer visible identifier for this 
	 * managed enitty, distinct from product, serial and contact.
	 * NOTE: the display uid is not set by the user, but assigned, in fact there is no
	 * way for a user to change it (not intentionally). This is not confused with {@link #getUIFriendlyName()},
	 * which is user controlled.
	 * @return a user friendly/readable identity
	 */
	public String getDisplayUID();
	

	/**
	 * @param wwn the WWN to set
	 */
	public void setWWN(String wwn);
	
	/**
	 * @param uuid the UUID to set
	 */
	public void setUUID(String uuid);
	
	/**
	 * @param mac the MAC address to set
	 */
	public void setMac(String mac);
	
	/**
	 * Set the site id for this managed entity
	 * @param id
	 */
	public void setSiteId(String id);

	/**
	 * @return site id for this managed entity
	 */
	public String getSiteId();
	
	/**
	 * Get the site for this managed entity.
	 * @return
	 */
	public ManagedSite getSite();

	/**
	 * @return true if the cache as HPSIM information has expired. The managedentity factory knows if an
	 * entity does not exist on HPSIM, so will mark the equiment as not existing on HPSIM.
	 */
	public boolean isHPSIMCacheStale();
	
	/**
	 * @return the configured IP address of the managedentity (the address it's configured to use) or for enhanced HPSIM (BER) the IP 
	 * address of the managedentity.
	 */
	public String getSystemIp();
	
	/**
	 * Set the configured IP Address of the managedentity.
	 * @param ip
	 */
	public void setSystemIp(String ip);
	
	/**
	 * @return the contact ID for the managed entity if WSDE is enabled then the contact is the default contact.
	 */
	public String getContactId();
	public void setContactId(String contactId);
	
	/**
	 * There are three contact slots, each with an id getter and setter and a getter for its
	 * ManagedContact record.
	 */
	public ManagedContact getManagedContact();
	
	/**
	 * @return the contact ID for the managed entity, which is the contact for the normal people who service this
	 * equipment. In WSDE, his is the second contact for the equipment.
	 */
	public String getAltContactId();
	public void setAltContactId(String contactId);
	public ManagedContact getAltManagedContact();
	
	/** 
	 * @return the HP contact id, which is never displayed via the UI, but used for  use internally.
	 */
	public String getHPContactId();
	public void setHPContactId(String contactId);
	public ManagedContact getHPManagedContact();
	


}
