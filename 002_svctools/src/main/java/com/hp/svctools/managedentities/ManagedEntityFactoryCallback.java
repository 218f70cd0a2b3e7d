package com.hp.svctools.managedentities;

import com.hp.svctools.util.HashtableIgnoreCase;

/**
 * Hook the callback to receive managed entity events.
 * 
 */
public interface ManagedEntityFactoryCallback {

	/**
	 * A new managed entities was added.
	 * @param me the viewable managed entity
	 */
	public void added(ManagedEntity me);
	
	/**
	 * A managed entity was removed.
	 * @param uid
	 */
	public void removed(String uid);
	
	/** Notification that the factory is being cleared */
	public void reset();
	
	/** 
	 * Called to allow the callback to specify it's type mapping. The properties
	 * are those from the HPSIM CI data record.
	 * @param properties
	 * @return a non-null, non-empty type String.
	 */
	public String HPSIMTypeToTHISType(HashtableIgnoreCase<String, String> properties);
}
