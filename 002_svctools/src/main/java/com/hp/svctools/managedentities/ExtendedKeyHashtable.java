/*
 * Indexes values by an ExtendedKey in two levels: a key met with one extension maps straight to
 * its value in m_keyhash, with that extension recorded in m_keyExthash, and once a second
 * extension arrives the key maps to a nested Hashtable of extension to value and the record is
 * dropped. put promotes a key to the nested form and remove demotes it when one entry remains, so
 * both tables change together. Null or empty extensions are stored as "none", and a stored value
 * that is itself a Hashtable is read as a nested table.
 */
package com.hp.svctools.managedentities;

import java.util.Enumeration;
import java.util.Hashtable;

public class ExtendedKeyHashtable<V> {
	private Hashtable<String, Object> m_keyhash = new Hashtable<String, Object>();
	private Hashtable<String, String> m_keyExthash = new Hashtable<String, String>();
	
	/**
	 * Returns false, storing nothing, when the key is null or empty.
	 */
	public synchronized boolean put(ExtendedKey ekey, V value) {
		boolean stored = false;
		String key;
		String keyExtension;
		String cvalue;
		Object ms;
		
		key = ekey.getKey();
		keyExtension = ekey.getKeyExtension();
		
		if (key != null && key.length() > 0) {
			if (keyExtension == null || keyExtension.length() == 0) {
				keyExtension = "none";
			}
			stored = true;
			
			ms = m_keyhash.get(key);
			if (ms != null && ms instanceof Hashtable<?,?>) {// a hash already exists
				((Hashtable<String, V>)ms).put(keyExtension, value);
			}
			else if (ms != null) { // an object already exists	
				cvalue = m_keyExthash.get(key);
				if (cvalue.equals(keyExtension)) {
					m_keyhash.put(key, value);
				}
				else {// need to move to a hash
					// Example: ("srv","a")->v1 then ("srv","b")->v2 leaves srv mapped to {b:v2,
					// a:v1} with no extension record.
					Hashtable<String, V> hash = new Hashtable<String, V>();
					m_keyhash.put(key, hash);
					hash.put(keyExtension, value);
					keyExtension = m_keyExthash.get(key);
					hash.put(keyExtension, (V)ms);
					m_keyExthash.remove(key);
				}
			}
			else { // first in
				m_keyhash.put(key, value);
				m_keyExthash.put(key, keyExtension);
			}
		}
		
		return stored;
	}
	
	public synchronized V get(ExtendedKey key, boolean extOptional){
        if (extOptional)
            return lookup(m_keyhash, key.getKey(), null,  key.getKeyExtension());
        else
            return lookup(m_keyhash, key.getKey(), m_keyExthash,  key.getKeyExtension());
	}
	
	/**
	 * A direct entry is removed whatever extension is asked for; in a nested table only the named
	 * extension goes, and a last survivor is moved back to direct form with its extension
	 * recorded.
	 */
	public synchronized V remove(ExtendedKey ekey) {
		V rval = null;
		String key;
		String keyExtension;
		Object value;
		
		key = ekey.getKey();
		keyExtension = ekey.getKeyExtension();
		
		if (key != null && key.length() > 0) {
			if (keyExtension == null || keyExtension.length() == 0) {
				keyExtension = "none";
			}
			
			value = m_keyhash.get(key);
			if (value != null) {
				if (!(value instanceof Hashtable<?,?>)) {
					rval = (V)m_keyhash.remove(key);
					m_keyExthash.remove(key);	
				}
				else {
					Hashtable<String, V> ht = (Hashtable<String, V>)value;
					V ms = ht.remove(keyExtension);
					rval = ms;
					if (ht.size() == 1) {
						Enumeration<String> e = ht.keys();
						keyExtension = e.nextElement();
						ms = ht.remove(keyExtension);
						m_keyhash.put(key, ms);
						m_keyExthash.put(key, keyExtension);
					}
				}
			}
			else {
				m_keyExthash.remove(key);
			}
		}
		
		return rval;
	}
	
	public synchronized void clear() {
		m_keyhash.clear();
		m_keyExthash.clear();
	}
	
	/**
	 * With ht2 given, a direct entry is returned only if a non-empty key2 equals the recorded
	 * extension, a null or empty key2 accepting it; a nested table is always searched by key2 or
	 * "none".
	 */
	private V lookup(Hashtable<String, Object> ht, String key1, Hashtable<String, String> ht2, String key2) {
		V rval = null;
		Object value;
		String entityKey2 = null;
		
		if (key1 != null) {
			value = ht.get(key1);
			if (value != null) {
				if (!(value instanceof Hashtable<?,?>)) {
					rval = (V)value;
					// key2 should be populated and validated to use extended hashtable
					if (ht2 != null) {
						if (key2 != null) {
							if (key2.length() > 0) {
								entityKey2 = ht2.get(key1);
								if (entityKey2 == null || !entityKey2.equals(key2)) {
									rval = null;
								}
							}
						}
					}
				}
				else {
					if (key2 == null || key2.length() == 0) {
						key2 = "none";
					}
					rval = ((Hashtable<String, V>)value).get(key2);
				}
			}
		}
		
		return rval;
	}
}
