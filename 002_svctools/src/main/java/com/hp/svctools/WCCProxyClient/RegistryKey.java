/*
 * Wraps one registry node reached through a shared AppRegistryInterface and reports each lookup on
 * System.out. setari must install that interface before any RegistryKey is built, since the
 * constructor calls it directly.
 */
package com.hp.svctools.WCCProxyClient;

public class RegistryKey {
    
    private String m_root = null;
    private String m_subkey = null;
    private String m_fullPath = null;
    /**
     * Shared by every instance and assigned only through setari.
     */
    private static AppRegistryInterface m_ari = null;
    private AppRegistryInterface m_ariw = null;

	public static void setari(AppRegistryInterface ari) {
	    m_ari = ari;
		System.out.println("AppRegistry registered");
	}
	
    RegistryKey(String root, String subkey) {
		m_root = root;
		m_subkey = subkey;
		// Only the subkey forms the lookup path; root is stored but not used for it.
		m_fullPath = subkey;
		m_ariw = m_ari.getAppRegistry(m_fullPath);
		if (m_ariw != null){
			System.out.println("New RegistryKey " + m_fullPath);
		} else {
			System.out.println("New RegistryKey failed " + m_fullPath);
		}
	}
    
	boolean exists() {
		boolean rval = m_ariw.exists();
		if (rval) {
			System.out.println(m_fullPath + " exists");
		}
		else {
			System.out.println(m_fullPath + " does not exist");
		}
	    return rval;
	}
	
	boolean hasValue(String name) {
		String rval = m_ariw.readRegistry(name);
		if (rval != null){
			System.out.println(m_fullPath + name + " hasValue");
		} else {
			System.out.println(m_fullPath + name + " no Value");
		}
		if (rval != null){
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Whatever readRegistry returns, even null, is wrapped as is.
	 */
	RegistryValue getValue(String name) {
		String value = m_ariw.readRegistry(name);
		return new RegistryValue(value);
	}
	
	String getPath() {
	    return m_fullPath;
	}
	
}
