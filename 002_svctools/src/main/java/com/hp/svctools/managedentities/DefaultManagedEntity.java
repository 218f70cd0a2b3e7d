package com.hp.svctools.managedentities;

import com.hp.svctools.LoggerRegistry;
import com.hp.svctools.util.HashtableIgnoreCase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The managed entity of the "unknown" type, the one class the factory registers itself. Each
 * entity keeps its values under the keys of ManagedEntity and stores them, with its UID and its
 * soft keys, as java.util.Properties XML in one file, <code>&lt;saveDir&gt;/&lt;name&gt;.xml</code>
 * (the UID stands in for a missing name). Every write and removal is told to the registered
 * ManagedEntityCallback, so the cache follows the files.
 */
public class DefaultManagedEntity implements ManagedEntity {

	/** The type this class is registered for. */
	public static final String THISTYPE = "unknown";

	/** Held by every entity and factory action that reads or writes storage. */
	public static final Object s_ioInProgress = new Object();

	/** Soft keys are stored in the entity's file under this prefix. */
	private static final String SOFTKEY = "SOFTKEY_";
	/** HPSIM data older than this (ms) is stale. */
	private static final long HPSIMCACHEPERIOD = 60 * 60 * 1000L;

	private static ManagedEntityCallback s_callback = null;
	private static Logger s_logger = LoggerRegistry.getLogger(LoggerRegistry.MANAGEDENTITY);
	private static String[] s_types = new String[0];

	private File m_saveDir = null;
	private File m_file = null;
	private HashtableIgnoreCase<String,String> m_vars = new HashtableIgnoreCase<String,String>();
	private HashtableIgnoreCase<String,String> m_softKeys = new HashtableIgnoreCase<String,String>();
	private String m_loadedType = null;
	/** Time of the file as last read or written here. */
	private long m_lastModified = 0;
	private boolean m_storageNameRevised = false;
	private boolean m_keysChanged = false;

	/** The storage lock: file, lock and holds of this process. */
	private RandomAccessFile m_lockFile = null;
	private FileLock m_fileLock = null;
	private int m_lockCount = 0;

	/**
	 * One hold of an entity's storage lock, given back through releaseLock.
	 */
	public static class ManagedEntityLock {
	}

	/**
	 * The entity stored under this name, or a new unsaved one of that name.
	 * @param saveDir
	 * @param name
	 */
	public DefaultManagedEntity(File saveDir,String name) {
		this(saveDir,load(name,saveDir),null);
	}

	/**
	 * An entity that is only a storage file: its time stamp and its lock (the factory's
	 * factory.txt).
	 * @param storageFile
	 */
	public DefaultManagedEntity(File storageFile) {
		m_file = storageFile;
	}

	/**
	 * @param saveDir where the entity's file is kept
	 * @param cvars the stored values
	 * @param nvars null when the entity is loaded from its file; else the new values, merged over
	 * cvars, after which the entity writes itself out.
	 */
	public DefaultManagedEntity(File saveDir,HashtableIgnoreCase<String,String> cvars,HashtableIgnoreCase<String,String> nvars) {
		m_saveDir = saveDir;
		m_vars.putAll(cvars);
		m_loadedType = m_vars.get(TYPE);
		if (m_vars.get("UID") == null) {
			m_vars.put("UID",java.util.UUID.randomUUID().toString());
		}
		m_file = new File(saveDir,getStorageName());
		if (nvars == null) {
			m_lastModified = m_file.lastModified();
		}
		else {
			m_vars.putAll(nvars);
			write();
		}
	}

	public static void registerCallback(ManagedEntityCallback callback) {
		s_callback = callback;
	}

	public static void setLogger(Logger logger,Handler handler) {
		if (logger != null) {
			s_logger = logger;
		}
		if (handler != null) {
			s_logger.addHandler(handler);
		}
	}

	public static void setTypes(String[] types) {
		s_types = types;
	}

	/**
	 * @return the values stored for the named entity; a name with no file gives just its name.
	 */
	public static HashtableIgnoreCase<String,String> load(String name,File saveDir) {
		HashtableIgnoreCase<String,String> vars = load(new File(saveDir,name+".xml"),null);
		if (vars.get(NAME) == null) {
			vars.put(NAME,name);
		}
		return vars;
	}

	/**
	 * @param file an entity's file; a missing one gives an empty table.
	 * @param softKeys filled with the soft keys of the file, unless null.
	 * @return the values stored in the file.
	 */
	public static HashtableIgnoreCase<String,String> load(File file,HashtableIgnoreCase<String,String> softKeys) {
		HashtableIgnoreCase<String,String> vars = new HashtableIgnoreCase<String,String>();
		if (file.exists()) {
			Properties props = new Properties();
			try {
				InputStream in = new FileInputStream(file);
				try {
					props.loadFromXML(in);
				}
				finally {
					in.close();
				}
			}
			catch (IOException e) {
				s_logger.log(Level.SEVERE,"Error loading managed entity "+file,e);
			}
			for (String key : props.stringPropertyNames()) {
				if (!key.startsWith(SOFTKEY)) {
					vars.put(key,props.getProperty(key));
				}
				else if (softKeys != null) {
					softKeys.put(key.substring(SOFTKEY.length()),props.getProperty(key));
				}
			}
		}
		return vars;
	}

	/**
	 * Takes the storage lock, waiting for another process that holds it. Holds of this process
	 * nest; s_ioInProgress keeps its threads apart.
	 */
	public ManagedEntityLock getLock() throws IOException {
		synchronized (s_ioInProgress) {
			if (m_lockCount == 0) {
				m_lockFile = new RandomAccessFile(m_file,"rw");
				m_fileLock = m_lockFile.getChannel().lock();
			}
			m_lockCount++;
			return new ManagedEntityLock();
		}
	}

	public void releaseLock(ManagedEntityLock lock) {
		synchronized (s_ioInProgress) {
			if (--m_lockCount == 0) {
				try {
					m_fileLock.release();
					m_lockFile.close();
				}
				catch (IOException e) {
					s_logger.log(Level.SEVERE,"Error releasing "+m_file,e);
				}
			}
		}
	}

	/** @return the time the storage file was last changed, 0 when there is none. */
	public long getLastModifiedTime() {
		return m_file.lastModified();
	}

	/**
	 * Stamps the storage file with the current time, making it when missing.
	 * @return the new time of the file.
	 */
	public long setLastModifiedTime() {
		try {
			m_file.createNewFile();
		}
		catch (IOException e) {
			s_logger.log(Level.SEVERE,"Error creating "+m_file,e);
		}
		m_file.setLastModified(System.currentTimeMillis());
		return m_file.lastModified();
	}

	// Writes the file, under its new name when the name changed, then tells the callback.
	private void write() {
		synchronized (s_ioInProgress) {
			ManagedEntityLock lock = ManagedEntityCache.getLock(m_file);
			try {
				File file = new File(m_saveDir,getStorageName());
				if (!file.equals(m_file)) {
					m_storageNameRevised |= m_file.delete();
					m_file = file;
				}
				store();
				if (s_callback != null) {
					s_callback.managedEntityWritten(this);
				}
			}
			finally {
				ManagedEntityCache.releaseLock(lock);
			}
		}
	}

	private void store() {
		Properties props = new Properties();
		for (Map.Entry<String,String> entry : m_vars.entrySet()) {
			props.setProperty(entry.getKey(),entry.getValue());
		}
		for (Map.Entry<String,String> entry : m_softKeys.entrySet()) {
			props.setProperty(SOFTKEY+entry.getKey(),entry.getValue());
		}
		try {
			OutputStream out = new FileOutputStream(m_file);
			try {
				props.storeToXML(out,null);
			}
			finally {
				out.close();
			}
		}
		catch (IOException e) {
			s_logger.log(Level.SEVERE,"Error writing managed entity "+m_file,e);
		}
		m_lastModified = m_file.lastModified();
	}

	// A null value removes the key.
	private void put(String key,String value) {
		if (value == null) {
			m_vars.remove(key);
		}
		else {
			m_vars.put(key,value);
		}
	}

	public void delete() {
		synchronized (s_ioInProgress) {
			ManagedEntityLock lock = ManagedEntityCache.getLock(m_file);
			try {
				m_file.delete();
				m_lastModified = 0;
				if (s_callback != null) {
					s_callback.managedEntityRemoved(this);
				}
			}
			finally {
				ManagedEntityCache.releaseLock(lock);
			}
		}
	}

	public String getSerialNumber() {
		return get(ENTERED_SERIAL);
	}

	public String getAcquiredSerialNumber() {
		return get(ACQUIRED_SERIAL);
	}

	/** The default entity is no blade: its serial number. */
	public String getSerialNumberToDisplay() {
		return getSerialNumber();
	}

	public String getProductNumber() {
		return get(ENTERED_PRODUCTID);
	}

	public String getAcquiredProductNumber() {
		return get(ACQUIRED_PRODUCTID);
	}

	public String getName() {
		return get(NAME);
	}

	public String getModelNumber() {
		return get(MODEL);
	}

	public String getContact() {
		return get(CONTACT);
	}

	public String getPhone() {
		return get(PHONE);
	}

	public String getEmail() {
		return get(EMAIL);
	}

	public String getLocation() {
		return get(LOCATION);
	}

	public String getType() {
		return get(TYPE);
	}

	/** @return the type the entity had when it was loaded or made. */
	public String getLoadedType() {
		return m_loadedType;
	}

	public String getFax() {
		return get(FAX);
	}

	public String getAddnlCi1() {
		return get(ADDNLCI1);
	}

	public String getAddn2Ci1() {
		return get(ADDNLCI2);
	}

	public String getAddn3Ci1() {
		return get(ADDNLCI3);
	}

	public String getCustomerName() {
		return get(CUSTOMER_NAME);
	}

	public String getCustomerStreet() {
		return get(CUSTOMER_STREET);
	}

	public String getCustomerStreet2() {
		return get(CUSTOMER_STREET2);
	}

	public String getCustomerCity() {
		return get(CUSTOMER_CITY);
	}

	public String getCustomerState() {
		return get(CUSTOMER_STATE);
	}

	public String getCustomerPostalCode() {
		return get(CUSTOMER_POSTALCODE);
	}

	public String getCountry() {
		return get(CUSTOMER_COUNTRY);
	}

	public String getEntitlementType() {
		return get(ENTITLEMENT_TYPE);
	}

	public String getEntitlementId() {
		return get(ENTITLEMENT_ID);
	}

	public String getObligationId() {
		return get(OBLIGATION_ID);
	}

	public String getUIFriendlyName() {
		return get(UIFRIENDLYNAME);
	}

	/** @return the WWN, null when not set (the cache's lookups test it against null). */
	public String getWWN() {
		return get(WWN);
	}

	/** @return the UUID, null when not set (the cache's lookups test it against null). */
	public String getUUID() {
		return get(UUID);
	}

	public String getMac() {
		return get(ACQUIRED_MACADDRESS);
	}

	/** @return the value, null when not set. */
	public String get(String propName) {
		return m_vars.get(propName);
	}

	public String gets(String propName) {
		return m_vars.get(propName);
	}

	public void setName(String name) {
		set(NAME,name);
	}

	public void setSerialNumber(String s) {
		set(ENTERED_SERIAL,s);
	}

	public void setAcquiredSerialNumber(String s) {
		set(ACQUIRED_SERIAL,s);
	}

	public void setProductNumber(String p) {
		set(ENTERED_PRODUCTID,p);
	}

	public void setAcquiredProductNumber(String p) {
		set(ACQUIRED_PRODUCTID,p);
	}

	public void setModelNumber(String m) {
		set(MODEL,m);
	}

	public void setContact(String c) {
		set(CONTACT,c);
	}

	public void setPhone(String p) {
		set(PHONE,p);
	}

	public void setEmail(String e) {
		set(EMAIL,e);
	}

	public void setLocation(String l) {
		set(LOCATION,l);
	}

	/** A type that is not one of the registered types becomes THISTYPE. */
	public void setType() {
		String type = getType();
		for (String known : s_types) {
			if (known != null && known.equalsIgnoreCase(type)) {
				return;
			}
		}
		set(TYPE,THISTYPE);
	}

	public void setFax(String f) {
		set(FAX,f);
	}

	public void setAddnlCi1(String k) {
		set(ADDNLCI1,k);
	}

	public void setAddn2Ci1(String k) {
		set(ADDNLCI2,k);
	}

	public void setAddn3Ci1(String k) {
		set(ADDNLCI3,k);
	}

	public void setCustomerName(String n) {
		set(CUSTOMER_NAME,n);
	}

	public void setCustomerStreet(String s) {
		set(CUSTOMER_STREET,s);
	}

	public void setCustomerStreet2(String s) {
		set(CUSTOMER_STREET2,s);
	}

	public void setCustomerCity(String c) {
		set(CUSTOMER_CITY,c);
	}

	public void setCustomerState(String s) {
		set(CUSTOMER_STATE,s);
	}

	public void setCustomerPostalCode(String c) {
		set(CUSTOMER_POSTALCODE,c);
	}

	public void setCountry(String c) {
		set(CUSTOMER_COUNTRY,c);
	}

	/** @param type an index of ENTITLEMENT_TYPES, one of the ENTITLEMENT_* codes. */
	public void setEntitlementType(int type) {
		set(ENTITLEMENT_TYPE,ENTITLEMENT_TYPES[type]);
	}

	public void setEntitlementId(String id) {
		set(ENTITLEMENT_ID,id);
	}

	public void setObligationId(String id) {
		set(OBLIGATION_ID,id);
	}

	public void setUIFriendlyName(String uiFriendlyName) {
		set(UIFRIENDLYNAME,uiFriendlyName);
	}

	/** A null value removes the key. The entity is written out. */
	public boolean set(String key,String value) {
		synchronized (s_ioInProgress) {
			put(key,value);
			write();
		}
		return true;
	}

	public boolean set(HashtableIgnoreCase<String,String> values) {
		synchronized (s_ioInProgress) {
			m_vars.putAll(values);
			write();
		}
		return true;
	}

	public void get(HashtableIgnoreCase<String,String> values) {
		for (String key : new Vector<String>(values.keySet())) {
			if (m_vars.get(key) == null) {
				values.put(key,"");
			}
		}
		values.putAll(m_vars);
	}

	public HashtableIgnoreCase<String,String> getAll() {
		return new HashtableIgnoreCase<String,String>(m_vars);
	}

	/** @return the name of the entity's file. */
	public String getStorageName() {
		String name = getName();
		if (name == null) {
			name = getUID();
		}
		return name+".xml";
	}

	/** @return true while the entity's file is there. */
	public boolean exists() {
		return m_file.exists();
	}

	/** @return true once a new name has moved the entity to another file. */
	public boolean isStorageNameRevised() {
		return m_storageNameRevised;
	}

	/**
	 * The default entity has no model, product or serial rules that could make it conflict with
	 * a cached entity.
	 * @return null: no conflict.
	 */
	public HashtableIgnoreCase<String,String> makeConsistent() {
		return null;
	}

	public void deleteAcquired() {
		synchronized (s_ioInProgress) {
			m_vars.remove(ACQUIRED_SERIAL);
			m_vars.remove(ACQUIRED_PRODUCTID);
			m_vars.remove(ACQUIRED_MACADDRESS);
			write();
		}
	}

	public String getUID() {
		return get("UID");
	}

	/**
	 * Reads the entity back from its file when the file changed since this entity last read or
	 * wrote it (another process wrote it).
	 */
	public boolean refresh() {
		synchronized (s_ioInProgress) {
			long modified = m_file.lastModified();
			if (modified == m_lastModified) {
				return false;
			}
			if (modified != 0) {
				HashtableIgnoreCase<String,String> softKeys = new HashtableIgnoreCase<String,String>();
				m_vars = load(m_file,softKeys);
				m_softKeys = softKeys;
			}
			m_lastModified = modified;
			return true;
		}
	}

	public String getIdentityString() {
		return getUID();
	}

	/** @return true with an acquired serial number, a WWN or a UUID, the cache's strong keys. */
	public boolean hasStrongKey() {
		return get(ACQUIRED_SERIAL) != null || get(WWN) != null || get(UUID) != null;
	}

	public void keyActive(String key) {
		setSoftKey(key,"true");
	}

	public void keyInActive(String key) {
		setSoftKey(key,"false");
	}

	private void setSoftKey(String key,String active) {
		if (!active.equals(m_softKeys.put(key,active))) {
			m_keysChanged = true;
		}
	}

	/** Writes the file when a soft key changed since it was last written. */
	public void writeKeys() {
		synchronized (s_ioInProgress) {
			if (m_keysChanged) {
				ManagedEntityLock lock = ManagedEntityCache.getLock(m_file);
				try {
					store();
					m_keysChanged = false;
				}
				finally {
					ManagedEntityCache.releaseLock(lock);
				}
			}
		}
	}

	public void setSoftkeys(HashtableIgnoreCase<String,String> keys) {
		m_softKeys = new HashtableIgnoreCase<String,String>(keys);
	}

	public boolean isKeyActive(String key) {
		return "true".equals(m_softKeys.get(key));
	}

	/** The default entity has no model, bay or SADA rules: always consistent. */
	public boolean isTypeConsistent() {
		return true;
	}

	public String getDisplayUID() {
		return get(DISPLAYUID);
	}

	public void setWWN(String wwn) {
		set(WWN,wwn);
	}

	public void setUUID(String uuid) {
		set(UUID,uuid);
	}

	public void setMac(String mac) {
		set(ACQUIRED_MACADDRESS,mac);
	}

	public void setSiteId(String id) {
		set(SITE_ID,id);
	}

	public String getSiteId() {
		return get(SITE_ID);
	}

	public ManagedSite getSite() {
		String id = getSiteId();
		return (id == null) ? null : ManagedEntityFactory.getManagedSiteByUID(id);
	}

	/** @return true without HPSIM data or with HPSIM data older than an hour. */
	public boolean isHPSIMCacheStale() {
		String time = get("HPSIMCACHETIME");
		return time == null || System.currentTimeMillis()-Long.parseLong(time) > HPSIMCACHEPERIOD;
	}

	public String getSystemIp() {
		return get(SYSTEMIP);
	}

	public void setSystemIp(String ip) {
		set(SYSTEMIP,ip);
	}

	public String getContactId() {
		return get(CONTACT_ID);
	}

	public void setContactId(String contactId) {
		set(CONTACT_ID,contactId);
	}

	public ManagedContact getManagedContact() {
		return contact(getContactId());
	}

	public String getAltContactId() {
		return get(ALTCONTACT_ID);
	}

	public void setAltContactId(String contactId) {
		set(ALTCONTACT_ID,contactId);
	}

	public ManagedContact getAltManagedContact() {
		return contact(getAltContactId());
	}

	public String getHPContactId() {
		return get(HPCONTACT_ID);
	}

	public void setHPContactId(String contactId) {
		set(HPCONTACT_ID,contactId);
	}

	public ManagedContact getHPManagedContact() {
		return contact(getHPContactId());
	}

	private static ManagedContact contact(String id) {
		return (id == null) ? null : ManagedEntityFactory.getManagedContactByUID(id);
	}
}
