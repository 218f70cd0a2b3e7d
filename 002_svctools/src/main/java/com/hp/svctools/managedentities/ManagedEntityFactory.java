package com.hp.svctools.managedentities;

import com.hp.svctools.LoggerRegistry;
import com.hp.svctools.gdid.SIDBuilder;
import com.hp.svctools.util.HashtableIgnoreCase;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

public class ManagedEntityFactory implements ManagedEntityCallback {

	// This string indicates that the hardware has been discovered but not yet initialized.
	public static final String UNINITIALIZED = "Uninitialized Storage System";
	
	// This string indicates that the hardware type is unknown.
	public static final String UNKNOWN = "Unknown Storage System";
	
	private static HashtableIgnoreCase<String,String> s_entityTypes = new HashtableIgnoreCase<String,String>();
	private static HashtableIgnoreCase<String,ManagedEntitiesSpecials> s_entitySpecials = new HashtableIgnoreCase<String,ManagedEntitiesSpecials>();
	private static File s_saveDir = new File(".");
	private static String s_dbURL = null;
	private static String[] s_systemTypes = new String[0];
	
	// Set to true if we should poll for appearance/disappearance of hardware
	// in the saveDir directory.
	private static boolean s_pollEntities = false;
	private static ManagedEntityFactoryCallback s_notifyee = null;
	private static Logger s_logger = LoggerRegistry.getLogger(LoggerRegistry.MANAGEDENTITY);

	static {
		// The constructor is private; the single instance registers the default type and callback
		new ManagedEntityFactory();
	}
	
	private ManagedEntityFactory() {
		// registerClass returns null when THISTYPE can't be read, which would leave a null as the
		// only supported type.
		setTypes(new String[]{registerClass(DefaultManagedEntity.class)});
		DefaultManagedEntity.registerCallback(this);
		// This fixes "." against the working directory at class load, so later uses do not depend
		// on it.
		s_saveDir = new File(s_saveDir.getAbsolutePath());
	}
	
	//TODO: do we want logging?
	public static void setLogger(Logger logger) {
		setLogger(logger,null);
	}
	
	public static void setLogger(Logger logger,Handler handler) {
		if (logger != null) {
			s_logger = logger;
		}
		
		if (handler != null) {
			s_logger.addHandler(handler);
		}
				
		DefaultManagedEntity.setLogger(logger,handler);
		ManagedEntityCache.setLogger(logger,handler);
		}
	
	public static void setTypes(String[] types) {
		s_systemTypes = types;
		DefaultManagedEntity.setTypes(types);
	}
	
	// This returns the array showing what types of hardware are supported.
	// If all is false, the "unknown" type is left out.
	public static String[] getTypes(boolean all) {
		// When all is false the result has one slot fewer, so s_systemTypes is expected to hold
		// exactly one "unknown" entry, matched without regard to case.
		String[] types = new String[all ? s_systemTypes.length : s_systemTypes.length-1];
		int j=0;
		for (int i=0;i<s_systemTypes.length;i++) {
			String type = s_systemTypes[i];
			if (all || !type.equalsIgnoreCase("unknown")) {
				types[j++] = type;
			}
		}
		return types;
	}
	
	// Any ManagedEntity class that wants to be created via plugin calls this method to
	// register itself to be used.
	public static String registerClass(Class entityClass) {
		String type = null;
		synchronized (s_entityTypes) {
			try {
				// THISTYPE must be a static String field, because it is read with a null target.
				// Registering a second class for the same type replaces the first, matched without
				// regard to case.
				Field thistype = entityClass.getDeclaredField("THISTYPE");
				type = (String) thistype.get(null);
		        s_entityTypes.put(type,entityClass.getName());
				addSpecial(type,entityClass.getName());
			}
			catch (Exception e) {
				s_logger.log(Level.INFO,"Class "+entityClass.getName()+" no THISTYPE string",e);
			}
		}
		return type;
	}
	
	// This is used to tell the manager about any "special" strings of an entity type
	private static void addSpecial(String type,String className) {
		try {
			if (className != null) {
				Class typeClass = Class.forName(className);
				// getSpecials must be public, static and take no arguments. A class without it is
				// skipped silently, and a null result leaves any earlier specials for the type in
				// place.
				Method getSpecials = typeClass.getMethod("getSpecials");
				if (getSpecials != null) {
					ManagedEntitiesSpecials specials = (ManagedEntitiesSpecials)getSpecials.invoke(null);
					if (specials != null) {
						s_entitySpecials.put(type,specials);
					}
				}
			}
        }
		catch (NoSuchMethodException e) {
			// do nothing
		}
		catch (Exception e) {
			s_logger.log(Level.WARNING,"Error adding special tags for type: "+type,e);
		}
	}
	
	// This is called to merge old data into new entities.
	private static void mergeEntity(ManagedEntity newEntity,HashtableIgnoreCase<String,String> oldEntity,boolean exists) {
		if (oldEntity != null) {
			s_logger.finest("new entity "+newEntity);
			s_logger.finest("old entity hashtable "+oldEntity);
			
			// For now, just do not merge in UIDs.
			oldEntity.remove("UID");
			
			// Here we remove old names that are in fact IP addresses, and old
			// uppercase names when the new name is lowercase.
			String name = oldEntity.get(ManagedEntity.NAME);
			String ip = oldEntity.get(ManagedEntity.SYSTEMIP);
			String newName = newEntity.getName();
			String newIp = newEntity.get(ManagedEntity.SYSTEMIP);
			if (name != null) {
				// An old name equal to the old SYSTEM_IP is dropped only when the new entity has
				// no SYSTEM_IP.
				if (ip != null && name.equals(ip) && newIp == null) {
					oldEntity.remove(ManagedEntity.NAME);
				} else if (newName != null && Character.isUpperCase(name.charAt(0)) && Character.isLowerCase(newName.charAt(0))) {
					oldEntity.remove(ManagedEntity.NAME);
				}
			}

			// Construct an entity from the merged old data; the result is only logged.
			ManagedEntity revisedEntity = newEntity(oldEntity);

			s_logger.finest("revised entity "+revisedEntity);	
		}
	}
	
	// This version of the initialize method sets the s_pollEntities to true.
	public static void initialize(ManagedEntityFactoryCallback notifyee) {
		initialize(notifyee,true);
	}
	
	// This is called when the system is first restored to set things up.  The passed-in callback
	// is used by the ManagedEntity to notify others when things have successfully completed.
	public static void initialize(ManagedEntityFactoryCallback notifyee,boolean poll) {
		
		// This is set before the lock is taken, so refreshDirectory sees the new value even when a
		// later call does the loading.
		s_pollEntities = poll;
		
		// The s_ioInProgress lock keeps other entity I/O waiting while the cache is reset and reloaded.
		synchronized(DefaultManagedEntity.s_ioInProgress) {
			s_notifyee = notifyee;
			ManagedEntityCache.setNotify(notifyee);
			
			// Clears all cached entries.
			reset();

			s_logger.fine("Loading managed systems");
			entities();
		}
		s_logger.fine("Loaded "+getSystemCount()+" managed systems");
	}

	// This function takes an entity name and assumes that it is actually a file
	// that's listed in the saveDir, unless it is already cached.
	public static ManagedEntity newEntityName(String name) {

		ManagedEntity ret = ManagedEntityCache.getByName(name);
		if (ret == null) {
			HashtableIgnoreCase<String,String> vars = DefaultManagedEntity.load(name,s_saveDir);
			// The file is read outside the I/O lock; only the type resolution and construction run
			// under it.
			String type = vars.get(DefaultManagedEntity.TYPE);
			synchronized (DefaultManagedEntity.s_ioInProgress) {
				if (type == null) {
					type = "unknown";
					vars.put(ManagedEntity.TYPE,type);
				}
				// Every registered class must have a public constructor taking (File,
				// HashtableIgnoreCase, HashtableIgnoreCase). On any construction failure this logs
				// and returns null.
				String className = s_entityTypes.get(type);
				if (className == null) {
					// Substitute with unknown if the real one isn't known
					className = s_entityTypes.get("unknown");
					vars.put(ManagedEntity.TYPE,"unknown");
				}
				try {
					Class[] sig = {File.class,HashtableIgnoreCase.class,HashtableIgnoreCase.class};
					Object[] params = {s_saveDir,vars,null};
					Class theClass = Class.forName(className);
					Constructor ctor = theClass.getConstructor(sig);
					ret = (ManagedEntity)ctor.newInstance(params);
				}
				catch (Exception e) {
					s_logger.log(Level.SEVERE,"Error constructing Managed Entity of type: "+type+" for name: "+name,e);
				}
			}
		}
		else {
			ret.refresh();
		}
		return ret;
	}

	public static void renameEntity(String oldName,String newName) {
		synchronized (DefaultManagedEntity.s_ioInProgress) {
			ManagedEntity old = newEntityName(oldName);
			old.setName(newName);
		}
	}
	
	public static ManagedEntity loadEntityFromFile(File inFile) {
		ManagedEntity ret = null;
		synchronized (DefaultManagedEntity.s_ioInProgress) {
			HashtableIgnoreCase<String,String> softKeys = new HashtableIgnoreCase<String,String>();
			// load fills softKeys as it reads, and they are attached only once the entity has been
			// built. The entity gets s_saveDir, not the directory of inFile.
			HashtableIgnoreCase<String,String> vars = DefaultManagedEntity.load(inFile,softKeys);
			String type = vars.get(ManagedEntity.TYPE);
			if (type == null) {
				type = "unknown";
				vars.put(ManagedEntity.TYPE,type);
			}
			String className = s_entityTypes.get(type);
			if (className == null) {
				// Substitute with unknown if the real one isn't known
				className = s_entityTypes.get("unknown");
				vars.put(ManagedEntity.TYPE,"unknown");
			}
			Class[] sig = {File.class,HashtableIgnoreCase.class,HashtableIgnoreCase.class};
			Object[] params = {s_saveDir,vars,null};
			try {
				Class theClass = Class.forName(className);
				Constructor ctor = theClass.getConstructor(sig);
				ret = (ManagedEntity)ctor.newInstance(params);
				ret.setSoftkeys(softKeys);
			}
			catch (Exception e) {
				s_logger.log(Level.SEVERE,"Error constructing Managed Entity from file: "+inFile,e);
			}
		}
		return ret;
	}
	
	public static ManagedEntity newEntity(String name,String type) {
		ManagedEntity ret = null;
		HashtableIgnoreCase<String,String> cvars = null;
		HashtableIgnoreCase<String,String> nvars = null;
		synchronized (DefaultManagedEntity.s_ioInProgress) {
			// The two reserved names never get an entity; for them null is returned.
			if (!UNINITIALIZED.equalsIgnoreCase(name) && !UNKNOWN.equalsIgnoreCase(name)) {
				ret = ManagedEntityCache.getByName(name);
				// A null type also discards a cached entity whose type is set; it is then rebuilt
				// from its own data with its stored type. When both types are null the cached
				// entity is kept.
				if (ret != null && ret.getType() != type && (type == null || !type.equals(ret.getType()))) {
					// Keep the data of the cached entity, but throw away the old entity.
					cvars = ret.getAll();
					ret = null;;
				}
				if (ret == null) { 
					// New type or new entity, populate data from file if it exists
					if (cvars == null) {
						cvars = DefaultManagedEntity.load(name,s_saveDir);
					}
					if (type == null) {
						type = cvars.get(DefaultManagedEntity.TYPE);
						if (type == null) {
							type = "unknown";
						}
					}
					
					// cvars keeps the stored data and nvars is a copy with the resolved type; the
					// constructor receives both.
					nvars = new HashtableIgnoreCase<String,String>(cvars);
					nvars.put(DefaultManagedEntity.TYPE,type);
					String className = s_entityTypes.get(type);
					if (className == null) {
						// Substitute with unknown if the real one isn't known
						type = "unknown";
						nvars.put(DefaultManagedEntity.TYPE,type);
						className = s_entityTypes.get(type);
					}
					
					//construct
					try {
						Class[] sig = {File.class,HashtableIgnoreCase.class,HashtableIgnoreCase.class};
						Object[] params = {s_saveDir,cvars,nvars};
						Class theClass = Class.forName(className);
						Constructor ctor = theClass.getConstructor(sig);
						ret = (ManagedEntity)ctor.newInstance(params);
					}
					catch (Exception e) {
						s_logger.log(Level.SEVERE,"Error constructing Managed Entity of type: "+type+" for name: "+name,e);
					}
				}			
			}
		}
		return ret;
	}
	
	public static ManagedEntity newEntity(HashtableIgnoreCase<String,String> nvars) {
		ManagedEntity ret = null;
		String name = nvars.get(ManagedEntity.NAME);
		String type = nvars.get(ManagedEntity.TYPE);
		synchronized (DefaultManagedEntity.s_ioInProgress) {
			// A missing name is allowed here; the cache is then searched on the other attributes
			// in nvars.
			if (name == null || (!UNINITIALIZED.equalsIgnoreCase(name) && !UNKNOWN.equalsIgnoreCase(name))) {
				ret = ManagedEntityCache.lookup(nvars);

				HashtableIgnoreCase<String,String> cvars = null; 
				// With no cached match the old data is empty, so the entity is built from nvars
				// alone.
				if (ret == null) {
					cvars = new HashtableIgnoreCase<String,String>();
				}
				else {
					cvars = ret.getAll();
				}
				
				if (type == null) {
					type = cvars.get(ManagedEntity.TYPE);
					if (type == null) {
						type = "unknown";
					}
				}
				
				String className = s_entityTypes.get(type);
				if (className == null) {
					System.out.println("Error constructing Managed Entity of type: "+type+" for name: "+name);
					s_logger.log(Level.WARNING,"Error constructing Managed Entity of type: "+type+" for name: "+name);
					type = "unknown";
					className = s_entityTypes.get(type);
				}

				try {
					Class[] sig = {File.class,HashtableIgnoreCase.class,HashtableIgnoreCase.class};
					Object[] params = {s_saveDir,cvars,nvars};
					Class theClass = Class.forName(className);
					Constructor ctor = theClass.getConstructor(sig);
					ret = (ManagedEntity)ctor.newInstance(params);
				}
				catch (Exception e) {
					s_logger.log(Level.SEVERE,"Error constructing Managed Entity of type: "+type+" for name: "+name,e);
				}
			}
		}
		return ret;
	}
	
	//TODO: verify we even need this
	public static ManagedEntity getManagedEntityByName(String name) {
		ManagedEntity rval = ManagedEntityCache.getByName(name);
		if (rval != null) {
			rval.refresh();
		}
		return rval;
	}
	
	//TODO: verify we even need this
	public static ManagedEntity getManagedEntityByUID(String uid) {
		ManagedEntity rval = ManagedEntityCache.getByUID(uid);
		if (rval != null) {
			rval.refresh();
		}
		return rval;
	}
	
	public static ManagedSite getManagedSiteByUID(String uid) {
		ManagedSite ret;
		Session sess = HibernateSessionFactory.currentSession();
		Transaction tx = sess.beginTransaction();
		// A uid that isn't a decimal integer throws NumberFormatException before any lookup.
		Integer id = new Integer(uid);
		ret = (ManagedSite)sess.get(ManagedSite.class,id);
		tx.commit();
		return ret;
	}
	
	public static ManagedSite getManagedSitebyName(String name) {
		ManagedSite ret = null;
		Session sess = HibernateSessionFactory.currentSession();
		Transaction tx = sess.beginTransaction();
		// uniqueResult gives null when no site has this name and throws when more than one does.
		ret = (ManagedSite)sess.createCriteria(ManagedSite.class).add(Restrictions.eq("name",name)).uniqueResult();
		tx.commit();
		return ret;
	}
	
	public static ManagedSite newManagedSite(String name) {
		ManagedSite ret = new ManagedSite();
		ret.setName(name);
		Session sess = HibernateSessionFactory.currentSession();
		Transaction tx = sess.beginTransaction();
		try {
			sess.save(ret);
			tx.commit();
		}
		catch (RuntimeException e) {
			tx.rollback();
			HibernateSessionFactory.closeSession();
			throw e;
		}
		return ret;
	}
	
	public static ManagedContact newManagedContact(String name) {
		ManagedContact ret = new ManagedContact();
		ret.setName(name);
		Session sess = HibernateSessionFactory.currentSession();
		Transaction tx = sess.beginTransaction();
		try {
			sess.save(ret);
			tx.commit();
		}
		catch (RuntimeException e) {
			tx.rollback();
			HibernateSessionFactory.closeSession();
			throw e;
		}
		return ret;
	}

	public static ManagedContact getManagedContactByUID(String uid) {
		Session sess = HibernateSessionFactory.currentSession();
		Transaction tx = sess.beginTransaction();
		Integer id = new Integer(uid);
		ManagedContact ret = (ManagedContact)sess.get(ManagedContact.class,id);
		tx.commit();
		return ret;
	}

	public static ManagedContact getManagedContactbyName(String name) {
		ManagedContact ret = null;
		Session sess = HibernateSessionFactory.currentSession();
		Transaction tx = sess.beginTransaction();
		// uniqueResult gives null when no contact has this name and throws when more than one
		// does.
		ret = (ManagedContact)sess.createCriteria(ManagedContact.class).add(Restrictions.eq("name",name)).uniqueResult();
		tx.commit();
		return ret;
	}

	//TODO: verify we even need this
	public static ManagedEntity getManagedEntity(HashtableIgnoreCase<String,String> ht) {
		return ManagedEntityCache.lookup(ht);
	}

	public static boolean entityExists(String name) {
		return ManagedEntityCache.existsByName(name);
	}
	
	//TODO: verify we even need this
	public static boolean entityExists(HashtableIgnoreCase<String,String> ht) {
		if (ManagedEntityCache.lookup(ht) != null) {
			return true;
		}
		return false;
	}
	
	//TODO: verify we even need this?
	public static HashtableIgnoreCase<String,String> getEntityTypes() {
		// This is the live registry, not a copy; changes made by callers affect which classes are
		// constructed.
		return s_entityTypes;
	}

	//TODO: verify we even need this?
	public static HashtableIgnoreCase<String,ManagedEntitiesSpecials> getEntitySpecials() {
		return s_entitySpecials;
	}
	
	//TODO: verify we even need this?
	public static ManagedEntity newEntity(String name) {
		return new DefaultManagedEntity(s_saveDir,name);
	}

	//TODO: do we want a new method.  I better return the user's object if it still exists.
	public static ManagedEntity removeEntity(String name) {
		return remove(name,null,null,null);
	}
	
	//TODO: do we need both of these?
	//TODO: I don't think I'll need the other parms if I have the UID.
	public static ManagedEntity removeByName(String name) {
		return remove(name,null,null,null);
	}
	
	public static ManagedEntity remove(String name,String ip,String esn,String epn) {
		ManagedEntity rval = null;
		synchronized(DefaultManagedEntity.s_ioInProgress) {
			// Only the name, IP and the esn/epn pair take part in the match; the other lookup keys
			// are passed as null.
			ManagedEntity entity = ManagedEntityCache.lookup(name,ip,null,null,null,null,null,esn,epn,null);
			if (entity!=null) {
				entity.delete();
				rval = entity;
			}
		}
		return rval;
	}
	
	public static ManagedEntity removeByUID(String uid) {
		ManagedEntity rval = null;
		synchronized(DefaultManagedEntity.s_ioInProgress) {
			rval = ManagedEntityCache.getByUID(uid);
			if (rval!=null) {
				rval.delete();
			}
		}
		return rval;
	}
	public static void removeAcquired(String name,String ip,String esn,String epn) {
		synchronized(DefaultManagedEntity.s_ioInProgress) {
			ManagedEntity entity = ManagedEntityCache.lookup(name,ip,null,null,null,null,null,esn,epn,null);
			if (entity!=null) {
				entity.deleteAcquired();
			}
		}
	}
	
	public static void removeAcquiredByUID(String uid) {
		synchronized(DefaultManagedEntity.s_ioInProgress) {
			// This path refreshes the entity before deleteAcquired; removeAcquired(String) does
			// not.
			ManagedEntity entity = getManagedEntityByUID(uid);
			if (entity!=null) {
				entity.deleteAcquired();
			}
		}
	}

	public static void removeAcquired(String uid) {
		synchronized(DefaultManagedEntity.s_ioInProgress) {
			ManagedEntity entity = ManagedEntityCache.getByUID(uid);
			if (entity != null) {
			    entity.deleteAcquired();
			}
		}
	}

	// This returns an iterator of the entities created.  If the cache is empty,
	// then the directory will be loaded.  If it's already got
	// some stuff in it, then the directory is scanned against.    
	public static Iterator<ManagedEntity> entities() {
		synchronized (DefaultManagedEntity.s_ioInProgress) {
			// The factory lock is taken inside s_ioInProgress, so a full load or rescan runs
			// against a cache that other entity I/O is not changing.
			DefaultManagedEntity.ManagedEntityLock factoryLock = ManagedEntityCache.getLock(null);
			try {
				if (ManagedEntityCache.isEmpty()) {
					loadDirectory(s_saveDir);
				}
				else {
					refreshDirectory(s_saveDir);
				}
			}
			finally {
				ManagedEntityCache.releaseLock(factoryLock);
			}
		}
		// The list is fetched after both locks are released, so it can already differ from what
		// was just loaded.
		return ManagedEntityCache.getSystems().iterator();
	}

	//TODO: what is this used for?
	public static List<ManagedEntity> getEntityList() {
		synchronized (DefaultManagedEntity.s_ioInProgress) {
			DefaultManagedEntity.ManagedEntityLock factoryLock = ManagedEntityCache.getLock(null);
			try {
				if (ManagedEntityCache.isEmpty()) {
					loadDirectory(s_saveDir);
				}
				else {
					refreshDirectory(s_saveDir);
				}
			}
			finally {
				ManagedEntityCache.releaseLock(factoryLock);
			}
		}
		return ManagedEntityCache.getSystems();
	}

	// This is for people who want to grab the first storage entity which is in the saveDir
	public static ManagedEntity firstEntity() {
		// File.list gives no order, so "first" means any .xml file. The entity loaded here is not
		// put in the cache.
		String[] files = s_saveDir.list();
		for (int i=0;files != null && i<files.length;i++) {
			if (files[i].endsWith(".xml")) {
				return loadEntityFromFile(new File(s_saveDir,files[i]));
			}
		}
		return null;
	}

	private static void addToCache(ManagedEntity entity) throws Exception {
		if (entity != null) {
			// makeConsistent returns the data of a conflicting cached entry, or null when there is
			// no conflict. In the conflict branch the old entry is dropped by UID and merged; with
			// no UID nothing is changed.
			HashtableIgnoreCase<String,String> oldEntity = entity.makeConsistent();
			if (oldEntity == null) {
				ManagedEntityCache.update(entity);
			}
			else {
				// The entity conflicts with a cached one, so the cached one is removed
				// and its data merged.
				String uid = oldEntity.get("UID");
				if (uid != null) {
					boolean exists = ManagedEntityCache.remove(uid,false) != null;
					mergeEntity(entity,oldEntity,exists);
				}
			}
		}
	}
	
	// This populates the cache with all of the entities found in the saveDir
	private static void loadDirectory(File dir) {
		String[] files = dir.list();
		long loadTime = 0;
		long cacheTime = 0;
		for (String fileName : files) {
			// We ignore anything but .xml files.
			if (fileName.endsWith(".xml")) {
				long startTime = System.currentTimeMillis();
				// loadEntityFromFile returns null on failure and addToCache ignores null, so one
				// bad file does not stop the scan.
				ManagedEntity entity = loadEntityFromFile(new File(dir,fileName));
				loadTime += System.currentTimeMillis() - startTime;
				startTime = System.currentTimeMillis();
				try {
					addToCache(entity);
				}
				catch (Exception e) {
					s_logger.log(Level.SEVERE,"",e);
				}
				cacheTime += System.currentTimeMillis() - startTime;
			}
		}
	}
	
	// This compares the cache entries to the contents of the directory
	private static void refreshDirectory(File dir) {

		// All this only makes sense if we're polling!
		if (s_pollEntities) {
			//TODO: might need synching
			String[] files = dir.list();
			// This works on a copy, so removing matched names does not touch the cache's own map.
			// The names left over at the end are cached entities with no file in the listing.
			HashtableIgnoreCase<String,ManagedEntity> filenames = new HashtableIgnoreCase<String,ManagedEntity>(ManagedEntityCache.getFilenames());
			for (String file : files) {
				if (file.endsWith(".xml")) {
					ManagedEntity me = filenames.remove(file);

					// If the name is in the cache, then remove it so the only ones left
					// will be cache entries without a corresponding datafile.
					// If it's not in the cache, then load it and add it.
					if (me == null) {
						try {
							addToCache(loadEntityFromFile(new File(s_saveDir,file)));
						}
						catch (Exception e) {
							s_logger.log(Level.SEVERE,"",e);
						}
					}
					else {
						me.refresh();
					}
				}
			}
			
			// The remaining entries are cache entries whose files were not found
			// in the saveDir; those that no longer exist are removed.
			if (!filenames.isEmpty()) {
				// The values are copied before deleting because delete may call back into the
				// cache. Only entities whose data no longer exists are deleted.
				Vector<ManagedEntity> entities = new Vector<ManagedEntity>(filenames.values());
				for (ManagedEntity entity : entities) {
					if (!entity.exists()) {
						entity.delete();
					}
				}
			}
		}
	}

	//TODO: do some synchronization here
	public static File getSaveDir() {
		return s_saveDir;
	}
	
	public static void setSaveDir(File saveDir) {
		// The path is made absolute before it reaches the cache. A failed mkdirs is not reported.
		s_saveDir = saveDir.getAbsoluteFile();
		if (!s_saveDir.exists()) {
			s_saveDir.mkdirs();
		}
		ManagedEntityCache.setSaveDir(s_saveDir);
	}
	
	//TODO: verify we even need this
	public static ManagedEntity getManagedSystemByName(String name) {
		ManagedEntity rval = ManagedEntityCache.getByName(name);
		if (rval != null) {
			rval.refresh();
		}
		return rval;
	}

	private static String getXpathData(String messageId,Document sidDoc,String sxpath,String ival) {
		String value;
		String rval = ival;
		try {
		    XPath x = XPath.newInstance(sxpath);
		    // The cast means the path must select an attribute. A blank or whitespace-only value
		    // keeps ival, so a sid field that is present but empty does not clear a value the
		    // caller passed in.
		    Attribute attr = (Attribute)x.selectSingleNode(sidDoc);
		    if (attr != null) {
		    	value = attr.getValue();
		    	if (value != null && value.trim().length() > 0) {
		    		rval = value;
		    	}
		    }
		}
		catch (JDOMException e) {
			s_logger.log(Level.SEVERE,messageId+" "+e.toString());
		}
		return rval;
	}
	
	public static ManagedEntity getManagedSystemBySid(String messageId,Element sid) {
		return getManagedSystemBySid(messageId,sid,null,null,null,null,null,null,null,null);
	}
	
	public static ManagedEntity getManagedSystemBySid(String messageId,Element sid,String name,String IP,String mac) {
		return getManagedSystemBySid(messageId,sid,name,IP,mac,null,null,null,null,null);
	}

	public static ManagedEntity getManagedSystemBySid(String messageId,Element sid,String name,String IP,String mac,String sn,String pn) {
		return getManagedSystemBySid(messageId,sid,name,IP,mac,sn,pn,null,null,null);
	}
	
	// If dsn is given, dsn and dpn take priority over sn, pn and the sid data.
	public static ManagedEntity getManagedSystemBySid(String messageId,Element sid,String name,String IP,String mac,String sn,String pn,String dsn,String dpn,String wwn) {
		ManagedEntity rval = null;
		String sidName = name;
		String acquiredSerialNumber = sn;
		String acquiredProductNumber = pn;
		String acquiredWWN = wwn;
		String macAddress = mac;
		String ip = IP;
		String acquiredUUID = null;
		
		if (dsn != null) {
			acquiredSerialNumber = dsn;
			acquiredProductNumber = dpn;
		}

		synchronized (DefaultManagedEntity.s_ioInProgress) {
			// When dsn is given, the sid is not read at all, so the dsn/dpn pair is not
			// overwritten by sid values.
			if (sid != null && dsn == null) {
				// A JDOM Document can only take an element that has no parent. The detach below
				// gives the element back so the caller can reuse it or attach it elsewhere.
				Document doc = new Document(sid);
				sidName = getXpathData(messageId,doc,SIDBuilder.buildXpath("FQDN"),sidName);
				acquiredSerialNumber = getXpathData(messageId,doc,SIDBuilder.buildXpath("AutoDetectedSystemSerialNumber"),acquiredSerialNumber);
				acquiredProductNumber = getXpathData(messageId,doc,SIDBuilder.buildXpath("ProductId"),acquiredProductNumber);
				macAddress = getXpathData(messageId,doc,SIDBuilder.buildXpath("MacAddress"),macAddress);
				ip = getXpathData(messageId,doc,SIDBuilder.buildXpath("IpAddress"),ip);
				acquiredUUID = getXpathData(messageId,doc,SIDBuilder.buildXpath("GUID"),acquiredUUID);
				doc.detachRootElement();
			}
			else {
				s_logger.info("sid data null "+name);
			}

			rval = ManagedEntityCache.lookup(sidName,ip,macAddress,acquiredSerialNumber,acquiredProductNumber,acquiredWWN,acquiredUUID,null,null,messageId);

			if (rval != null) {
				rval.refresh();
			}
		}
		return rval;
	}

	public static int getSystemCount() {
		return ManagedEntityCache.size();
	}
		
	// Clears everything for a "full" refresh.
	protected static void reset() {
		s_logger.finest("Managed entity reset");
		synchronized(DefaultManagedEntity.s_ioInProgress) {
			ManagedEntityCache.reset();
		}
	}

	//TODO: do we need this?
	// Removes everything on the system
	public static void removeAll() {
		synchronized (DefaultManagedEntity.s_ioInProgress) {
			List<ManagedEntity> systems = ManagedEntityCache.getSystems();
			for (ManagedEntity entity : systems) {
				entity.delete();
			}
			reset();
		}
	}
	
	// After an entity writes itself out, it will call this.
	public void managedEntityWritten(ManagedEntity entity) {
		if (s_logger.isLoggable(Level.FINEST)) {
			s_logger.log(Level.FINEST,entity.getUID());
			StackTraceElement[] stes = Thread.currentThread().getStackTrace();
			// Frames 0 and 1 are getStackTrace and this method, so the trace starts at the caller.
			StringBuffer sb = new StringBuffer(stes[2].toString()+"\n");
			for (int i=3;i<stes.length;i++) {
				sb.append("\t"+(stes[i].toString()+"\n"));
			}
			s_logger.log(Level.FINEST,sb.toString());
		}
		try {
			ManagedEntityCache.update(entity);
		}
		catch (Exception e) {
			s_logger.log(Level.SEVERE,"",e);
		}
	}
	
	// After an entity removes itself from the system, it will call this.
	public void managedEntityRemoved(ManagedEntity entity) {
		ManagedEntityCache.remove(entity.getUID(),false);
	}
	
	public static List<ManagedSite> sites() {
		List<ManagedSite> ret = new Vector<ManagedSite>();

		Session sess = HibernateSessionFactory.currentSession();
		Transaction tx = sess.beginTransaction();
		// The empty Vector above is replaced by the query result, sorted by name in ascending
		// order.
		ret = sess.createCriteria(ManagedSite.class).addOrder(Order.asc("name")).list();
		tx.commit();
		return ret;
	}
	
	public static List<ManagedContact> contacts() {
		List<ManagedContact> ret = new Vector<ManagedContact>();

		Session sess = HibernateSessionFactory.currentSession();
		Transaction tx = sess.beginTransaction();
		ret = sess.createCriteria(ManagedContact.class).addOrder(Order.asc("name")).list();
		tx.commit();
		return ret;
	}
	
	public static String getDbURL() {
		return s_dbURL;
	}

	public static void setDbURL(String dbURL) {
		s_dbURL = dbURL;
	}
	
	public static String HPSIMTypeToTHISType(HashtableIgnoreCase<String,String> ht) {
		String rval = "unknown";
		// Before initialize, or with a null callback, every entity maps to "unknown".
		if (s_notifyee != null) {
			rval = s_notifyee.HPSIMTypeToTHISType(ht);
		}
		return rval;
	}
}
