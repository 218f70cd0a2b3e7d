package com.hp.svctools.managedentities;

import com.hp.mx.soap.v5_1.client.MxpiAttribute;
import com.hp.mx.soap.v5_1.client.MxpiEZNode;
import com.hp.svctools.LoggerRegistry;
import com.hp.svctools.hpsim.HPSIMConnectedCallback;
import com.hp.svctools.hpsim.HPSIMEndpoint;
import com.hp.svctools.hpsim.HPSIMUser;
import com.hp.svctools.util.HashtableIgnoreCase;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static bridge from an HPSIM endpoint to OSEM attribute hashes. The endpoint, save directory and
 * logger are shared by all callers and replaced by the setters.
 */
public class HPSIMManagedEntity {
	private static Logger s_logger = LoggerRegistry.getLogger(LoggerRegistry.HPSIM);
	private static HPSIMEndpoint s_HPSIMEndpoint = null;
	private static File s_saveDir = new File("");

    // Hashtable of defined HPSIM node attributes keys dispersed to similar keys supported by OSEM
    private static Hashtable<String, String> s_varDefinition = new Hashtable<String, String>();
    // attributes supported by HPSIM but are not in core object but extended
    private static String s_extendedAttributes[] = null;

    // HPSIM doesn't provide these key names so we made them up
    public static final String DEVICETYPE = "deviceType";
    public static final String DEVICESUBTYPE = "deviceSubType";


    static {
        // Keys without a dot are the core attributes. Every key added after coreObjects is counted
        // contains a dot, and s_extendedAttributes depends on that split.
        int i;
        String key;
        Object[] objects;
        int j;
        int coreObjects;

        // initialize the var definition hashtable
        // note that key: 			HPSIM attribute name, must be unique
        //			  value: 		is OSEM data model
        s_varDefinition.put("SerialNumber", ManagedEntity.ACQUIRED_SERIAL);
        s_varDefinition.put("CustSerialNo", ManagedEntity.ENTERED_SERIAL);
        s_varDefinition.put("Model", ManagedEntity.MODEL);
        s_varDefinition.put("ProductNumber", ManagedEntity.ACQUIRED_PRODUCTID);
        s_varDefinition.put("ProductID", ManagedEntity.ENTERED_PRODUCTID);
        s_varDefinition.put("WWName", ManagedEntity.WWN);
        s_varDefinition.put("IPAddress", ManagedEntity.SYSTEMIP);
        s_varDefinition.put("DeviceType", DEVICETYPE);
        s_varDefinition.put("DeviceSubType", DEVICESUBTYPE);
        s_varDefinition.put("Location", ManagedEntity.LOCATION);
        s_varDefinition.put("EntitlementType", ManagedEntity.ENTITLEMENT_TYPE);
        s_varDefinition.put("EntitlementId", ManagedEntity.ENTITLEMENT_ID);
        s_varDefinition.put("ObligationId", ManagedEntity.OBLIGATION_ID);
        s_varDefinition.put("CountryCode", ManagedEntity.CUSTOMER_COUNTRY);

        // count up the core objects before adding the contacts
        coreObjects = s_varDefinition.size();

        // HPSIM.Contact.xxx
        s_varDefinition.put("HPSIM.Contact.role", ManagedEntity.CONTACT_TYPE);
        s_varDefinition.put("HPSIM.Contact.title", ManagedEntity.TITLE);
        s_varDefinition.put("HPSIM.Contact.salutation", ManagedEntity.SALUTATION);
        s_varDefinition.put("HPSIM.Contact.firstname", ManagedEntity.CONTACT + "first");
        s_varDefinition.put("HPSIM.Contact.lastname", ManagedEntity.CONTACT + "last");
        s_varDefinition.put("HPSIM.Contact.phone", ManagedEntity.PHONE);
        s_varDefinition.put("HPSIM.Contact.altphone", ManagedEntity.ALT_PHONE);
        s_varDefinition.put("HPSIM.Contact.email", ManagedEntity.EMAIL);
        s_varDefinition.put("HPSIM.Contact.language", ManagedEntity.LANGUAGE);
        s_varDefinition.put("HPSIM.Contact.hours", ManagedEntity.AVAILABILITY);
        s_varDefinition.put("HPSIM.Contact.fax", ManagedEntity.FAX);
        s_varDefinition.put("HPSIM.Contact.other", ManagedEntity.ADDNLCI1);
        // customer
        s_varDefinition.put("HPSIM.Customer.name", ManagedEntity.CUSTOMER_NAME);
        s_varDefinition.put("HPSIM.Customer.address1", ManagedEntity.CUSTOMER_STREET);
        s_varDefinition.put("HPSIM.Customer.address2", ManagedEntity.CUSTOMER_STREET2);
        s_varDefinition.put("HPSIM.Customer.city", ManagedEntity.CUSTOMER_CITY);
        s_varDefinition.put("HPSIM.Customer.state", ManagedEntity.CUSTOMER_STATE);
        s_varDefinition.put("HPSIM.Customer.postalcode", ManagedEntity.CUSTOMER_POSTALCODE);
        s_varDefinition.put("HPSIM.Customer.timezone", ManagedEntity.TIMEZONE);

        // copy attributes supported by HPSIM but are not in core object but extended
        objects = s_varDefinition.keySet().toArray();
        // Sized as total minus core (33 - 14 = 19) and filled with the dotted keys. A dotted core
        // key would overrun the array, and an undotted extended key would leave a null slot. Order
        // follows the keySet, not insertion order.
        s_extendedAttributes = new String[objects.length - coreObjects];
        for (i = 0, j = 0; i < objects.length; i++) {
            key = (String)objects[i];
            if (key.contains(".")) {
                s_extendedAttributes[j++] = key;
            }
        }
	}

	/**
	 * A null logger keeps the current one. A non-null handler is added to whichever logger is then
	 * current, once per call.
	 */
	public static void setLogger(Logger logger, Handler handler) {
		if (logger != null) {
			s_logger = logger;
		}
		if (handler != null) {
			s_logger.addHandler(handler);
		}
	}

	// setHpsimEndpoint
    //	creates a new endpoint for hpsimUser, passing cb to it
    protected static void setHpsimEndpoint(HPSIMUser hpsimUser, HPSIMConnectedCallback cb, File saveDir) {
		// Replaces the shared endpoint. saveDir is where MxpiAttributeArrayToHash writes
		// HpsimData.txt.
		s_saveDir = saveDir;

    	s_HPSIMEndpoint = new HPSIMEndpoint(hpsimUser, cb);
    }

    public static void setHpsimEndpoint(HPSIMEndpoint hpsimEndpoint, File saveDir) {
		s_saveDir = saveDir;
    	s_HPSIMEndpoint = hpsimEndpoint;
    }

    // getEntity
    // get node from HPSIM by serial number, name, or ip
    // returns a hashtable of values keyed by attribute name or null if nothing in hpsim data store
    protected static HashtableIgnoreCase<String, String> getEntity(String name, String ip, String sn, String pn) {
    	// Lookup order is serial and product number, then name, then ip when it differs from name.
    	// Each failed call is logged as a warning and the next key is tried. Returns null when not
    	// connected, nothing matched, or building the hash failed.
    	HashtableIgnoreCase<String, String> rval = null;
    	MxpiEZNode hpsimNode = null;
    	String SNMPCommName = null;

    	if (name == null) {
    		name = ip;
    	}

    	// Don't try to recover if HPSIM not connected just return null.
    	if (s_HPSIMEndpoint != null && s_HPSIMEndpoint.isConnected()) { // are we connected?
    		// normal call for node data
    		if (sn != null && sn.length() > 0) {
    			try {
    				hpsimNode = s_HPSIMEndpoint.getNodeBySPN(sn, pn, s_extendedAttributes);
    			} catch(Exception e) {
        			s_logger.log(Level.WARNING, "", e);
    			}
    		}

    		if (hpsimNode == null && name != null && name.length() > 0) { // try name as a node key
    			try {
    				hpsimNode = s_HPSIMEndpoint.getNode(name, s_extendedAttributes);
    			} catch(Exception e) {
        			s_logger.log(Level.WARNING, "", e);
    			}
    		}

    		// This is reached only with ip non-null, and name was set to ip when null, so name is
    		// non-null here.
    		if (hpsimNode == null && ip != null) // try ip as a node key
    			if (!name.equals(ip))
	    			try {
	    				hpsimNode = s_HPSIMEndpoint.getNode(ip, s_extendedAttributes);
	    			} catch(Exception e) {
	        			s_logger.log(Level.WARNING, "", e);
	    			}

    		if (hpsimNode != null) {
    			try {
	    			SNMPCommName = s_HPSIMEndpoint.getNodeCredential(hpsimNode.getName(), "SNMP");
        			MxpiAttribute[] attributes = hpsimNode.getAttributes();
	    			rval = MxpiAttributeArrayToHash(attributes, hpsimNode.getGuid(), hpsimNode.getHostname());
	    	    	if(s_logger.isLoggable(Level.FINE)) {
	    	    		s_logger.fine("HPSIM returned Entity data\n" + rval.toString());
	    	    	}


	    	    	// cache this early on a good hit
	    	    	Date now = new Date();
	    	    	// Milliseconds since the epoch. It is added after the fine-level dump, so it
	    	    	// is not in that log text.
	    	    	rval.put("HPSIMCACHETIME", String.valueOf(now.getTime()));

	    		} catch(Exception e) {
	    			s_logger.log(Level.WARNING, "", e);
	    		}
    		}
    	}
    	return rval;
    }

    protected static HashtableIgnoreCase<String, String> MxpiAttributeArrayToHash(MxpiAttribute[] attributes, String guid, String name) {
    	HashtableIgnoreCase<String, String> rval = new HashtableIgnoreCase<String, String>();
    	StringBuffer dBuffer = new StringBuffer();
    	boolean diagnostic = !s_logger.isLoggable(Level.OFF);
    	// diagnostic is always true, so HpsimData.txt is rewritten and FINEST lines are logged on
    	// every call.
    	diagnostic = true;
    	String HPSIMKey;
    	String value;
    	String OSEMKey;
    	String first, last;

    	for (MxpiAttribute attribute : attributes) {
    		HPSIMKey = attribute.getName(); // HPSIM key name
    		value = attribute.getValue(); // value
    		OSEMKey = s_varDefinition.get(HPSIMKey); // OSEM key name

	    	// A null or literal "null" value keeps a value already stored for its OSEM key;
	    	// otherwise, and without an OSEM key, it becomes an empty string.
	    	if(value == null || value.equals("null")) { // keep a value already in the hash
	    		if (OSEMKey != null && (value = rval.get(OSEMKey)) != null)
	    			continue;
	    		value = "";
	    	}
	    	if (diagnostic)
	    		dBuffer.append(HPSIMKey + " " + value + "\r\n");

	    	// Blank input maps to WARR, and unknown types become an empty string.
	    	if (HPSIMKey.equals("EntitlementType"))
	    		value = translateEntitlementType(value);

	    	// need to translate HPSIM Customer timezone to what OSEM needs, i.e., GMTnn
	    	else if (HPSIMKey.equals("HPSIM.Customer.timezone")) {
	    		value = translateTimezone(value);
	    		System.out.println("Found timezone " + HPSIMKey + " " + OSEMKey + " " + value);
	    	}

	    	// Attributes without an OSEM mapping are dropped but still listed in the diagnostic
	    	// file. A null value comes only from translateTimezone and leaves the key out.
	    	if (OSEMKey != null && value != null) {
	    		rval.put(OSEMKey, value.trim());
	    	}
	    	else if (diagnostic && OSEMKey != null) {
	    		s_logger.log(Level.FINEST, OSEMKey + "=null");
	    	}
    	}

    	// write a diagnostic data file
    	if (diagnostic) {
    		File f = new File(s_saveDir, "HpsimData.txt");
    		s_logger.log(Level.FINEST, "HPSIM entity diagnostic data in " + f.getAbsolutePath());
    		FileWriter fw = null;
    		try {
    			// FileWriter truncates, so the file holds only the latest entity.
    			fw = new FileWriter(f);
    			fw.write(dBuffer.toString());
    			fw.close();
    		} catch (IOException e) {
    			s_logger.log(Level.SEVERE, "While writing HPSIM diagnostic", e);
    		}
    		finally {
    			if (fw != null) {
    				try {
    					fw.close();
    				} catch (IOException e) {
    					s_logger.log(Level.FINEST, "Failed to close " +
    							f.getAbsolutePath(), e);
    				}
    			}
    		}
    	}

    	// finish off with special attributes
    	rval.put("HPSIMUID", guid);
    	// Name: node host name
    	rval.put(ManagedEntity.NAME, name);
    	// type: call it out
    	rval.put(ManagedEntity.TYPE, getType(rval));
    	// combine contact first and last name into contact
    	first = rval.get(ManagedEntity.CONTACT + "first");
    	// getType was handed the hash while the name parts were still separate keys. Missing parts
    	// count as empty: a first name alone gives just that name, and neither part gives an empty
    	// CONTACT.
    	last = rval.get(ManagedEntity.CONTACT + "last");
    	rval.remove(ManagedEntity.CONTACT + "first");
    	rval.remove(ManagedEntity.CONTACT + "last");
        if (first == null)
        	first = "";
        if (last == null)
        	last = "";
        last = first + " " + last;
        rval.put(ManagedEntity.CONTACT, last.trim());

       	if (diagnostic)
            s_logger.log(Level.FINEST, "HPSIMtoOSEM attribute hash \r\n" + rval);
    	return rval;
    }

	// convert HPSIM timezone to OSEM: from GMTnn:00 to GMTnn
    private static String translateTimezone(String value) {
		// Keeps the signed hour, so "GMT-5:00" gives "GMT-05" and "GMT+5:30" gives "GMT+05". Any
		// value without a colon gives "GMT+00", and null or empty gives the host's standard
		// offset. A sign-less or three-digit offset gives null.
		String rval = null;
		int i;

		if (value != null && value.length() > 0) {
			// two cases: (1) GMT (2) GMT[+-]nn:nn
			if ((i = value.indexOf(':')) > 0) {
				value = value.substring(0, i);
				if ((i = value.indexOf('-')) < 0)
					i = value.indexOf('+');
				if (i > 0) {
					String offset = value.substring(i+1);
					int length = offset.length();
					if (length > 0 && length < 3) {
						if (offset.length() < 2)
							offset = "0" + offset;
						rval = value.substring(0, i + 1) + offset;
					}
				}
			}
			else {
				// it's in GMT
				rval = "GMT+00";
			}
		}
		else {
			// not defined.  use host time
			rval = getHostTZOffset(false);
		}


    	return rval;
    }

    private static String translateEntitlementType(String value) {
    	String rval = "";

       	// Input is matched ignoring case, but the accepted check below is exact, so "warr" is
       	// rejected and logged.
       	if(value.equalsIgnoreCase("Carepack"))
    		value = "CarePackID";
    	else if(value.equalsIgnoreCase ("Pre-merger Compaq Contract"))
    		value = "CompaqID";
    	else if(value.equalsIgnoreCase("System Handle"))
    		value = "SystemHandle";
    	else if(value.equalsIgnoreCase("SAID"))
    		value = "SAID";
       	else if(value.trim().length() == 0)
    		value = "WARR";
    	if(value.equals("CarePackID") || value.equals("CompaqID") || value.equals("SystemHandle") ||
    			value.equals("SAID") || value.equals("WARR")) {
    		rval = value;
    	}
    	else {
    		s_logger.log(Level.SEVERE, "HPSIM EntitlementType = "  + value);
    	}

    	return rval;
    }

    /**
     * Whole hours by integer division, truncated toward zero: +5:30 gives "GMT+05", -3:30 gives
     * "GMT-03", and 0 gives "GMT+00". With nowTime the offset includes daylight saving at the
     * current instant; otherwise the raw offset is used.
     */
    static public String getHostTZOffset(boolean nowTime) {
    	String rval = "";


    	Calendar calendar = Calendar.getInstance();
        TimeZone tz = calendar.getTimeZone();
        if (nowTime)
        	rval = String.valueOf(tz.getOffset(calendar.getTime().getTime())/3600/1000);
        else
        	rval = String.valueOf(tz.getRawOffset()/3600/1000);

        if (rval.length() == 1) {
        	rval = "+0" + rval;
        }
        else if (rval.length() == 2) {
	    	if (rval.charAt(0) == '-')
	    		rval = "-0" + rval.substring(1);
	    	else
	    		rval = "+" + rval;
        }

        rval = "GMT" + rval;

    	return rval;
    }

    static protected String getType(HashtableIgnoreCase<String, String> ht) {
     	return (ManagedEntityFactory.HPSIMTypeToTHISType(ht));
    }
}
