package com.hp.svctools.managedentities;

/**
 * Told by a managed entity when it has written itself to storage or removed itself from it.
 * ManagedEntityFactory implements it and registers itself through
 * DefaultManagedEntity.registerCallback, so the cache follows every entity's storage.
 */
public interface ManagedEntityCallback {

	/**
	 * The entity has written itself out.
	 * @param entity
	 */
	public void managedEntityWritten(ManagedEntity entity);

	/**
	 * The entity has removed itself from storage.
	 * @param entity
	 */
	public void managedEntityRemoved(ManagedEntity entity);
}
