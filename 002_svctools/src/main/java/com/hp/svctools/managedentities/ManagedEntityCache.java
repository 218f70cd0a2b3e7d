/*
 * Keeps every known ManagedEntity in static in-memory indexes and matches an incoming set of
 * identifiers to a cached entity. Queries first call factoryRefresh, which compares a recorded
 * stamp with the factory entity's modification stamp and calls ManagedEntityFactory.entities()
 * when the factory entity reports a newer one; add and remove record a fresh stamp through
 * setFactoryTime. lookup walks the indexes from strongest key to weakest and drops candidates
 * whose strong keys conflict with the caller's. It copies the caller's values onto a match and
 * passes the result through HPSIMRefresh, which may replace it with a newly built entity. add,
 * remove and update keep all indexes in step by uid and report to the registered callback, and
 * setSaveDir must run before the factory-dependent methods, since until then the factory entity is
 * null.
 */
package com.hp.svctools.managedentities;

import com.hp.svctools.LoggerRegistry;
import com.hp.svctools.util.HashtableIgnoreCase;
import com.hp.svctools.util.Networking;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * In memory cache of the known ManagedEntity objects, indexed by uid, name, ip, mac address,
 * serial/product numbers, WWN, UUID and storage file name.
 */
public class ManagedEntityCache {

    /**
     * Shared by all methods and replaced by setLogger; the index tables below were given this
     * initial logger object when they were built, and setLogger does not pass them the
     * replacement.
     */
    private static Logger s_logger = LoggerRegistry.getLogger(LoggerRegistry.MANAGEDENTITY);
    /**
     * Host name index, compared ignoring case and queried through ExtendedKey. Each of these
     * tables is filled with both a value and the owning uid, and remove clears an entity from all
     * of them with only its uid.
     */
    private static DoubleExtendedKeyedHashtableIgnoreCase<ManagedEntity> s_newNames = new DoubleExtendedKeyedHashtableIgnoreCase<ManagedEntity>("hostnames", s_logger, true);
    private static DoubleKeyedHashtable<ManagedEntity> s_newMacAddress = new DoubleKeyedHashtable<ManagedEntity>("mac", s_logger, true);
    private static DoubleKeyedHashtable<ManagedEntity> s_newIps = new DoubleKeyedHashtable<ManagedEntity>("ip", s_logger, true);
    private static DoubleKeyedHashtableIgnoreCase<ManagedEntity> s_filenames = new DoubleKeyedHashtableIgnoreCase<ManagedEntity>("filename", s_logger, false);
    /**
     * Primary index from uid to entity. Only this table decides size, isEmpty, getSystems and
     * whether remove does anything, and add puts an entity here only after filling every other
     * index.
     */
    private static Hashtable<String, ManagedEntity> s_uid = new Hashtable<String, ManagedEntity>();
    private static DoubleExtendedKeyedHashtable<ManagedEntity> s_newAcquiredSerial = new DoubleExtendedKeyedHashtable<ManagedEntity>("ASPN", s_logger, false);
    private static DoubleExtendedKeyedHashtable<ManagedEntity> s_newEnteredSerial = new DoubleExtendedKeyedHashtable<ManagedEntity>("ESPN", s_logger, true);
    private static DoubleKeyedHashtable<ManagedEntity> s_newWWN = new DoubleKeyedHashtable<ManagedEntity>("WWN", s_logger, false);
    private static DoubleKeyedHashtable<ManagedEntity> s_newUUID = new DoubleKeyedHashtable<ManagedEntity>("UUID", s_logger, false);
    /**
     * Replaced by setSaveDir; getLock compares storage files against this exact File object.
     */
    private static File s_factoryFile = new File(".\\factory.dat");
    private static ManagedEntityFactoryCallback s_notifyee = null;
    /**
     * Factory stamp last seen or written by this cache; factoryRefresh acts only when the factory
     * entity reports a larger one.
     */
    private static long s_factoryTime = 0;
    /**
     * Null until setSaveDir runs; while it is null, factoryRefresh and setFactoryTime only log
     * SEVERE and getLock returns null.
     */
    private static DefaultManagedEntity s_factoryEntity = null;

    /**
     * Returns true only when a refresh ran. Example: recorded stamp 100 and factory entity
     * reporting 150, so the stamp becomes 150, entities() is called and true is returned; a second
     * call while it still reports 150 does nothing and returns false. Every caller in this class
     * ignores the return value.
     */
    private static boolean factoryRefresh(){
        boolean result = false;
        if(s_factoryEntity != null){
            long lastModifiedTime = s_factoryEntity.getLastModifiedTime();
            if(s_factoryTime < lastModifiedTime){
                System.out.println("Factory refresh time=" + s_factoryTime + " Disk time " +  lastModifiedTime);
                s_logger.log(Level.FINE, "Factory refresh time=" + s_factoryTime + " Disk time " +  lastModifiedTime);
                // The stamp is stored before entities() runs, so a factoryRefresh reached again
                // while entities() runs finds no newer stamp and does not start a second refresh.
                s_factoryTime = lastModifiedTime;
                ManagedEntityFactory.entities();
                result = true;
            }
        }else{
            s_logger.log(Level.SEVERE, "Unexpected null factory entity");
        }
        return result;
    }

    /**
     * Stores whatever stamp setLastModifiedTime returns, so factoryRefresh compares later stamps
     * against the one this cache wrote after its own add or remove.
     */
    private static void setFactoryTime(){
        if(s_factoryEntity != null){
            s_factoryTime = s_factoryEntity.setLastModifiedTime();
        }else{
            s_logger.log(Level.SEVERE, "Unexpected null factory entity");
        }
    }

    /**
     * Returns the factory entity's lock for any storage file other than the factory file, and null
     * otherwise, so the factory file never asks for its own lock. The test is by reference: a
     * different File object naming the same path still takes the lock. A failure inside getLock is
     * logged and yields null.
     */
    protected static DefaultManagedEntity.ManagedEntityLock getLock(File storageFile){
        DefaultManagedEntity.ManagedEntityLock result  = null;
        if( (s_factoryEntity != null) && (storageFile != null) && (s_factoryFile != null) &&
            (storageFile !=  s_factoryFile)){
            try{
                result = s_factoryEntity.getLock();
            }catch(Throwable e){
                s_logger.log(Level.SEVERE, "Failed to get factory lock", e);
            }
        }
        return result;
    }

    /**
     * A null lock, which getLock returns when it took none, is ignored.
     */
    protected static void releaseLock(DefaultManagedEntity.ManagedEntityLock lock){
        if(lock != null){
            s_factoryEntity.releaseLock(lock);
        }
    }

    /**
     * Only one callback is kept; a later call replaces it, and null turns off the notifications
     * from add, remove and reset.
     */
    protected static void setNotify(ManagedEntityFactoryCallback notifyee){
        s_notifyee = notifyee;
    }

    /**
     * Replaces the logger and/or adds a handler to it.
     * @param logger
     *      The logger to use, ignored when null.
     * @param handler
     *      A handler to add to the logger, ignored when null.
     */
    protected static void setLogger(Logger logger, Handler handler){
        if(logger != null){
            s_logger = logger;
        }
        if(handler != null){
            s_logger.addHandler(handler);
        }
    }

    /**
     * setSaveDir
     * <br>
     * @param storageDir
     *           This is the directory where the ManagedEntity system will store its database.
     */
    protected static void setSaveDir(File storageDir){
        // The factory entity is built on the new file before its stamp is read, so the first
        // factoryRefresh compares against that file's own stamp and refreshes only if it changes
        // afterwards.
        s_factoryFile = new File(storageDir,"factory.txt");
        s_factoryEntity = new DefaultManagedEntity(s_factoryFile);
        s_factoryTime = s_factoryEntity.getLastModifiedTime();
    }

    /**
     * Set while HPSIMRefresh builds or updates an entity, so any nested HPSIMRefresh call reached
     * meanwhile skips fetching data.
     */
    private static boolean newEntityInProgress = false;

    /**
     * Same query as getByName, reduced to a yes or no answer.
     */
    protected static boolean existsByName(String aName){
        s_logger.fine("Managed Entity name exists " + aName);
        factoryRefresh();
        ManagedEntity entity = s_newNames.get(new ExtendedKey(aName), true);
        if(entity != null){
            return true;
        }
        return false;
    }
    
    /**
     * Exact, case-sensitive match on uid, since s_uid is a plain Hashtable; a null uid makes
     * Hashtable.get throw NullPointerException.
     */
    public static ManagedEntity getByUID(String uid){
        s_logger.fine("Managed Entity uid lookup " + uid);
        factoryRefresh();
        ManagedEntity result = s_uid.get(uid);
        s_logger.fine("uid lookup returning " + result);
        return result;
    }

    /**
     * Unlike lookup, this applies no conflict filtering and does not consult HPSIMRefresh.
     */
    public static ManagedEntity getByName(String name){
        s_logger.fine("Managed Entity name lookup " + name);
        factoryRefresh();
        return s_newNames.get(new ExtendedKey(name), true);
    }

    /**
     * getSystems
     * <br>This method returns a vector of all of the ManagedEntity's known to the ManagedEntityCache.
     * <br>
     * @return Vector<ManagedEntity> A Vector containing all of the ManagedEntity's
     */
    public static Vector<ManagedEntity> getSystems(){
        s_logger.fine("Managed Entity getSystems");
        factoryRefresh();
        // The values are copied into a new Vector, so callers can change the vector without
        // touching the cache, though the entities in it are the cached objects.
        return new Vector<ManagedEntity>(s_uid.values());
    }

    /**
     * @return HashtableIgnoreCase<String, ManagedEntity> The entities keyed by storage file name.
     */
    protected static HashtableIgnoreCase<String, ManagedEntity> getFilenames(){
        return s_filenames.toHashtableIgnoreCase(false);
    }
    
    /**
     * @return boolean True when no entity is cached by uid.
     */
    public static boolean isEmpty(){
        return s_uid.isEmpty();
    }

    /**
     * Method to see how many ME's are in the hashtable.
     * @return integer Returns a count of the number of ME's in the Hashtable.
     */
    public static int size(){
        return s_uid.size();
    }

    /**
     * Looks up an entity by host name. Names equal to the ip are not looked up.
     * @return ManagedEntity The matching entity, or null.
     */
    private static ManagedEntity nameLookup(String name, String ip, String messageId){
        // A name equal to the ip counts as no name, since the ip stage of lookup already covers
        // it; in that case the method returns null without refreshing or touching the index.
        ManagedEntity result = null;
        if( (name != null) && (!name.equals(ip) ) ){
            s_logger.fine("Managed Entity lookup " + name + " " + ip);
            factoryRefresh();
            // With a messageId the name index is queried with false, otherwise with true;
            // lookup(attributes) passes a non-null messageId, so its name queries take the first
            // branch.
            if(messageId != null){
                result = s_newNames.get(new ExtendedKey(name), false);
            }else{
                result = s_newNames.get(new ExtendedKey(name), true);
            }
        }
        return result;
    }

    /**
     * Finds the entity matching the given identifiers, trying the strongest keys first
     * (WWN, UUID, acquired serial) and then entered serial, mac address, name and ip.
     */
    protected static ManagedEntity lookup(String name, String ip, String mac, String asn,
                                       String apn, String wwn, String uuid, String esn, String epn, String messageId){
        System.out.println("ManagedEntityCache Entered lookup");
        ManagedEntity result = null;
        // Blank strings become null here, so a field holding only spaces neither matches an index
        // nor, through updateManagedEntity, overwrites a stored value.
        name = isValidString(name);
        ip = isValidString(ip);
        mac = isValidString(mac);
        asn = isValidString(asn);
        apn = isValidString(apn);
        esn = isValidString(esn);
        epn = isValidString(epn);
        wwn = isValidString(wwn);
        uuid = isValidString(uuid);
        factoryRefresh();
        // WWN is tried first and accepted without any filter, as it is the key add keeps strictly
        // unique.
        result = s_newWWN.get(null, wwn);
        if(result != null){
            logMessage(messageId,"acquired wwn lookup match");
        }else{
            // A UUID candidate is dropped when the caller gave a WWN and the candidate has its
            // own; a candidate with the caller's WWN would already have been returned by the
            // previous step, so any other WWN is a conflict.
            result = checkwwn(s_newUUID.get(null, uuid), wwn, messageId, "acquired uuid");
            // Each clause assigns result and lets the chain go on only while it is still null, so
            // the first stage whose candidate survives its filters wins. Order: acquired serial
            // with false; when apn is given, the same key with true, kept only if the caller's mac
            // equals the candidate's; entered serial; when esn is missing, the entered index again
            // with asn and apn; then mac, name and ip. From the entered stage on, checkasn also
            // drops candidates holding an acquired serial whenever the caller supplied asn.
            if((result == null)
                    && (result = checkwwn(checkuuid(s_newAcquiredSerial.get(new ExtendedKey(asn, apn), false), uuid), wwn, messageId, "acquired SPN")) == null
                    && (apn == null || ((result = macMatch(checkwwn(checkuuid(s_newAcquiredSerial.get(new ExtendedKey(asn, apn), true), uuid), wwn),
                                mac, messageId, "acquired SPN and MAC")) == null))
                    && (result = checkwwn(checkuuid(checkasn(s_newEnteredSerial.get(new ExtendedKey(esn, epn), true), asn), uuid), wwn, messageId, "Entered SPN")) == null
                    && ((esn != null) || ((result = checkwwn(checkuuid(checkasn(s_newEnteredSerial.get(new ExtendedKey(asn, apn), true), asn), uuid), wwn, messageId, "Entered SPN")) == null))
                    && (result = checkwwn(checkuuid(checkasn(s_newMacAddress.get(null, mac), asn), uuid), wwn, messageId, "Mac Address")) == null
                    && (result = checkwwn(checkuuid(checkasn(nameLookup(name, ip, messageId), asn), uuid), wwn, messageId, "name")) == null){ 
                // Reached only when every earlier stage found nothing; the ip stage applies the
                // same asn, uuid and wwn filters as the mac and name stages.
                result = checkwwn(checkuuid(checkasn(s_newIps.get(null, ip), asn), uuid), wwn, messageId, "ip");
            }
        }

        // On failure the identifiers are logged; at FINEST a call that carried no identifier at
        // all also logs the caller's stack, starting at index 2 to skip the getStackTrace frame
        // and this method's own frame.
        if(result == null){
            logMessage(messageId, "lookup failed: name =" + name + " ip=" + ip + " mac=" + mac + " espn=" + epn + "-" + esn + " aspn=" + apn + "-" + asn + " wwn=" + wwn + " uuid=" + uuid);
            if(s_logger.isLoggable(Level.FINEST)){
                if((name == null) && (ip == null) && (mac == null) && (epn == null) && (esn == null) && (wwn == null)
                    && (uuid == null) && (apn == null) && (asn == null)){
                    StackTraceElement[] stes = Thread.currentThread().getStackTrace();
                    StringBuffer sb = new StringBuffer(stes[2].toString() + "\n");
                    for(int i=3; i<stes.length; i++){
                        sb.append("\t" + stes[i].toString() + "\n");
                    }
                    s_logger.log(Level.FINEST, sb.toString());
                }
            }
        }else{
            // Only a match is updated with the caller's values. Example: the caller gives mac M
            // and wwn W and no serials; cached entity E has mac M and no wwn, so the mac stage
            // returns E and this call stores W on it.
            updateManagedEntity(result, name, ip, mac, esn, epn, wwn, uuid, asn, apn);
        }
        // Runs on both outcomes, so a failed lookup can still return an entity that HPSIMRefresh
        // creates, and a match can come back as a different object.
        result = HPSIMRefresh(result, name, ip, esn, epn);
        return result;
    }

    /**
     * HPSIMRefresh called from  lookup
     */
    public static ManagedEntity HPSIMRefresh(ManagedEntity entity, String name, String ip, String esn, String epn){
        // Returns the entity passed in unchanged, including null, unless
        // HPSIMManagedEntity.getEntity returns data.
        HashtableIgnoreCase<String, String> hpsimData = null;

        System.out.println("ManagedEntityCache considering HPSIM for " + name + "/" + ip);

        // Data is fetched only for a missing or stale entity, and never while another call is
        // building one.
        if( (!newEntityInProgress) && ( (entity == null) || (entity.isHPSIMCacheStale()) )){
        	
            System.out.println("Getting HPSIM entity for " + name + "/" + ip);
            hpsimData = HPSIMManagedEntity.getEntity(name, ip, esn, epn);
        }
        
        // A different or missing HPSIMUID deletes the cached entity and builds a fresh one. A changed type
        // also builds a new entity rather than updating in place, except when HPSIM reports
        // "unknown".
        if(hpsimData != null){
            // The data must carry HPSIMUID, since its value is dereferenced; the comparison is
            // case-sensitive, and an entity without HPSIMUID counts as a mismatch.
            if( (entity != null) && (!hpsimData.get("HPSIMUID").equals(entity.gets("HPSIMUID"))) ){
                s_logger.log(Level.SEVERE, "HPSIM UID MISMATCH");
                entity.delete();
                entity = null;
            }
            // The flag covers both newEntity and set, so any HPSIMRefresh call reached from them
            // skips fetching.
            newEntityInProgress  = true;
            String type = hpsimData.get(ManagedEntity.TYPE);
            if(entity == null){
                System.out.println("HPSIM created new entity for " + name + "/" + ip);
                s_logger.log(Level.INFO, "HPSIM created new entity for " + name + "/" + ip);
                entity = ManagedEntityFactory.newEntity(hpsimData);
                System.out.println(entity.toString());
            }else{
                // Types are compared ignoring case: a cached type that differs only in letter case
                // is updated in place, while any other differing reported type builds a new
                // entity.
                if( (!entity.getType().equalsIgnoreCase(type)) && (!type.equalsIgnoreCase("unknown")) ){
                    System.out.println("HPSIM entity entity type for " + name + "/" + ip);
                    s_logger.log(Level.INFO,"HPSIM entity entity type for " + name + "/" + ip);
                    entity = ManagedEntityFactory.newEntity(hpsimData);
                }else{
                    System.out.println("HPSIM updated entity for " + name + "/" + ip);
                    s_logger.log(Level.INFO, "HPSIM updated entity for " + name + "/" + ip);
                    entity.set(hpsimData);
                }
            }
            newEntityInProgress = false;
        }
        return entity;
    }

    /**
     * Reads the nine identifiers from the attribute table and delegates with a non-null messageId;
     * blank values are turned to null inside lookup.
     */
    public static ManagedEntity lookup(HashtableIgnoreCase<String, String> attributes){
        String name = attributes.get(ManagedEntity.NAME);
        String ip = attributes.get(ManagedEntity.SYSTEMIP);
        String mac = attributes.get(ManagedEntity.ACQUIRED_MACADDRESS);
        String asn = attributes.get(ManagedEntity.ACQUIRED_SERIAL);
        String apn = attributes.get(ManagedEntity.ACQUIRED_PRODUCTID);
        String esn = attributes.get(ManagedEntity.ENTERED_SERIAL);
        String epn = attributes.get(ManagedEntity.ENTERED_PRODUCTID);
        String wwn = attributes.get(ManagedEntity.WWN);
        String uuid = attributes.get(ManagedEntity.UUID);
        return lookup(name, ip, mac, asn, apn, wwn, uuid, esn, epn, "");
    }

    /**
     * Collects only the fields that change into one table and calls set once, so nothing is
     * written when the caller brings nothing new. WWN and UUID are never overwritten, only filled
     * when empty.
     */
    private static void updateManagedEntity(ManagedEntity entity, String name, String ip, String macAddress,
            String esn, String epn, String wwn, String uuid, String asn, String apn){
        HashtableIgnoreCase<String, String> htic = new HashtableIgnoreCase<String, String>();;
        if(entity != null){
            if((wwn != null) && (entity.get(ManagedEntity.WWN) == null)){
                htic.put(ManagedEntity.WWN, wwn);
            }
            if((uuid != null) && (entity.get(ManagedEntity.UUID) == null)){
                htic.put(ManagedEntity.UUID, uuid);
            }
            // asn replaces the stored acquired serial only when a wwn came with it, otherwise it
            // only fills an empty one; it also seeds an empty entered serial. The esn block runs
            // later and writes the same key, so a supplied esn wins over that seed.
            if(asn != null){
                if((wwn != null) || (entity.get(ManagedEntity.ACQUIRED_SERIAL) == null)){
                    htic.put(ManagedEntity.ACQUIRED_SERIAL, asn);
                }
                if(entity.get(ManagedEntity.ENTERED_SERIAL) == null){
                    htic.put(ManagedEntity.ENTERED_SERIAL, asn);
                }
            }
            // apn follows the same rules as asn, and a later epn likewise wins over the seeded
            // entered product.
            if(apn != null){
                if((wwn != null) || (entity.get(ManagedEntity.ACQUIRED_PRODUCTID) == null)){
                    htic.put(ManagedEntity.ACQUIRED_PRODUCTID, apn);
                }
                if(entity.get(ManagedEntity.ENTERED_PRODUCTID) == null){
                    htic.put(ManagedEntity.ENTERED_PRODUCTID, apn);
                }
            }
            // Entered serial, entered product, ip and mac are overwritten whenever they differ,
            // compared case-sensitively.
            if(esn != null){
                String entitysn = entity.get(ManagedEntity.ENTERED_SERIAL);
                if((entitysn == null) || (!entitysn.equals(esn))){
                    htic.put(ManagedEntity.ENTERED_SERIAL, esn);
                }
            }
            if(epn != null){
                String entitypn = entity.get(ManagedEntity.ENTERED_PRODUCTID);
                if((entitypn == null) || (!entitypn.equals(epn))){
                    htic.put(ManagedEntity.ENTERED_PRODUCTID, epn);
                }
            }
            if(ip != null){
                String entityip = entity.get(ManagedEntity.SYSTEMIP);
                if((entityip == null) || (!entityip.equals(ip))){
                    htic.put(ManagedEntity.SYSTEMIP, ip);
                }
            }
            if(macAddress != null){
                String entitymac = entity.get(ManagedEntity.ACQUIRED_MACADDRESS);
                if((entitymac == null) || (!entitymac.equals(macAddress))){
                    htic.put(ManagedEntity.ACQUIRED_MACADDRESS, macAddress);
                }
            }
            // A name equal to the ip is skipped, as in nameLookup. The stored name is kept when it
            // already matches the full name or its parsed host part, ignoring case. Otherwise the
            // full name is written when the stored name is a dotted non-ip name, and the host part
            // when it is not, so an entity without a name receives the host part.
            if( (name != null) && ((ip == null) || (!name.equals(ip))) ){
                String hostName = Networking.parseHostName(name);
                String msName = entity.getName();
                if( (msName == null) || ((!msName.equalsIgnoreCase(hostName)) && (!msName.equalsIgnoreCase(name)) ) ){
                    htic.put(ManagedEntity.NAME, (isFQDN(msName) ? name : hostName));
                }
            }
            if(htic.size() > 0){
                entity.set(htic);
            }
        }
    }

    /**
     * Drops the candidate when both the caller and the candidate carry an acquired serial, whether
     * or not they are equal; otherwise logs the match when a message is given.
     */
    private static ManagedEntity checkasn(ManagedEntity entity, String asn, String messageId, String message){
        if(entity != null){
            if((asn != null) && (entity.getAcquiredSerialNumber() != null)){
                entity = null;
            }else if(message != null){
                logMessage(messageId, message + " lookup match");
            }
        }
        return entity;
    }

    /**
     * Silent form used inside lookup's chain, where the outer checkwwn does the logging.
     */
    private static ManagedEntity checkasn(ManagedEntity entity, String asn){
        if( (entity != null) && (asn != null) && (entity.getAcquiredSerialNumber() != null)){
            entity = null;
        }
        return entity;
    }

    /**
     * Same rule for UUID: any caller UUID conflicts with any UUID the candidate already holds.
     */
    private static ManagedEntity checkuuid(ManagedEntity entity, String uuid, String messageId, String message){
        if(entity != null){
            if((uuid != null) && (entity.getUUID() != null)){
                entity = null;
            }else if(message != null){
                logMessage(messageId, message + " lookup match");
            }
        }
        return entity;
    }

    private static ManagedEntity checkuuid(ManagedEntity entity, String uuid){
        if( (entity != null) && (uuid != null) && (entity.getUUID() != null)){
            entity = null;
        }
        return entity;
    }

    /**
     * Logging form that closes each lookup stage; it logs only when the candidate survives.
     */
    private static ManagedEntity checkwwn(ManagedEntity entity, String wwn, String messageId, String message){
        if(entity != null){
            if((wwn != null) && (entity.getWWN() != null)){
                entity = null;
            }else if(message != null){
                logMessage(messageId, message + " lookup match");
            }
        }
        return entity;
    }

    /**
     * Unlike the check methods, this keeps the candidate only on a positive match: both macs
     * present and equal, case-sensitively, so a missing mac on either side rejects it.
     */
    private static ManagedEntity macMatch(ManagedEntity entity, String mac, String messageId, String message){
        if(entity != null){
            String emac = entity.getMac();
            if( (mac != null) && (emac != null) && mac.equals(emac)){
                if(message != null){
                    logMessage(messageId, message + " lookup match");
                }
            }else{
                entity = null;
            }
        }
        return entity;
    }

    private static ManagedEntity checkwwn(ManagedEntity entity, String wwn){
        if( (entity != null) && (wwn != null) && (entity.getWWN() != null)){
            entity = null;
        }
        return entity;
    }

    /**
     * A string of only spaces becomes null; a value with text around spaces is returned untrimmed.
     */
    private static String isValidString(String s){
        if((s != null) && (s.trim().length() == 0)){
            s = null;
        }
        return s;
    }

    /**
     * Same count as size, but factoryRefresh runs first, so the result can differ from a size call
     * made just before.
     */
    public static int getSystemCount(){
        factoryRefresh();
        return s_uid.size();
    }

    /**
     * Decides whether an entity displaced from a soft key should be put back: yes when it has the
     * same uid, still exists, or is no longer in the uid index. An entity that is still cached but
     * no longer exists is removed from every index, with the removal notification, and rejected. A
     * null entity is rejected.
     */
    private static boolean validEntity(ManagedEntity oldEntity, String uid) {
        boolean result = false;
        if(oldEntity != null){
            String olduid = oldEntity.getUID();
            if(olduid.equals(uid) || oldEntity.exists() || (!s_uid.containsKey(olduid)) ){
                result = true;
            }else{
                remove(olduid, false);
                result = false;
            }
        }
        return result;
    }

    /**
     * Puts the entity under a key that several entities may share. When put hands back a different
     * entity, this one's key is marked active and the other, if validEntity keeps it, is added
     * back with its key marked inactive; when put hands back this entity, it is simply added. The
     * last put argument is the inverse of whether this entity's key was already active.
     */
    private static void addSoftDoubleExtendedKey(DoubleExtendedKeyedHashtable<ManagedEntity> target, 
                                                 ManagedEntity entity, ExtendedKey ekey, boolean strongKey,
                                                 String property){
        String uid = entity.getUID();
        boolean keyActive = entity.isKeyActive(property);
        ManagedEntity entityToAdd = target.put(uid, ekey, entity, !keyActive);
        if(entityToAdd != entity){
            entity.keyActive(property);
            if(validEntity(entityToAdd, uid)){
                target.add(entityToAdd.getUID(), ekey, entityToAdd);
                entityToAdd.keyInActive(property);
            }
        }else{
            target.add(uid, ekey, entity);
        }
    }

    /**
     * Same steps as addSoftDoubleExtendedKey, for the case-insensitive name table.
     */
    private static void addSoftDoubleExtendedIgnoreCaseKey(DoubleExtendedKeyedHashtableIgnoreCase<ManagedEntity> target, 
                                                           ManagedEntity entity, ExtendedKey ekey, boolean strongKey, String property){
        String uid = entity.getUID();
        boolean keyActive = entity.isKeyActive(property);
        ManagedEntity entityToAdd = target.put(uid, ekey, entity, !keyActive);
        if(entityToAdd != entity){
            entity.keyActive(property);
            if(validEntity(entityToAdd, uid)){
                target.add(entityToAdd.getUID(), ekey, entityToAdd);
                entityToAdd.keyInActive(property);
            }
        }else{
            target.add(uid, ekey, entity);
        }
    }

    /**
     * Same steps for plain string keys, used for mac address and ip.
     */
    private static void addSoftDoubleKey(DoubleKeyedHashtable<ManagedEntity> target, 
                                         ManagedEntity entity, String key, boolean strongKey, String property){
        String uid = entity.getUID();
        boolean keyActive = entity.isKeyActive(property);
        ManagedEntity entityToAdd = target.put(uid, key, entity, !keyActive);
        if(entityToAdd != entity){
            entity.keyActive(property);
            if(validEntity(entityToAdd, uid)){
                target.add(entityToAdd.getUID(), key, entityToAdd);
                entityToAdd.keyInActive(property);
            }
        }else{
            target.add(uid, key, entity);
        }
    }

    /**
     * Adds the entity to all indexes of the cache.
     * @throws Exception
     *          When a strong key (wwn, uuid, acquired serial) is already used by another entity.
     */
    public static void add(ManagedEntity entity, boolean replacement)
        throws Exception{
        String acquiredSerialNumber = entity.get(ManagedEntity.ACQUIRED_SERIAL);
        String acquiredProductNumber = entity.get(ManagedEntity.ACQUIRED_PRODUCTID);
        String enteredSerialNumber = entity.get(ManagedEntity.ENTERED_SERIAL);
        String enteredProductNumber = entity.get(ManagedEntity.ENTERED_PRODUCTID);
        String acquiredMacAddress = entity.get(ManagedEntity.ACQUIRED_MACADDRESS);
        String systemIp = entity.get(ManagedEntity.SYSTEMIP);
        String hName = entity.get(ManagedEntity.NAME);
        String wwn = entity.get(ManagedEntity.WWN);
        String guid = entity.get(ManagedEntity.UUID);
        String uid = entity.getUID();
        String storageName = entity.getStorageName();

        s_logger.fine("addtodataCache " + uid);
        // The three strong keys are exclusive. A duplicate WWN always throws, a duplicate UUID
        // throws only without a wwn, and a duplicate acquired serial throws only when neither wwn
        // nor uuid is present. Before throwing, the displaced holder gets its key back, and no
        // other index has been changed yet.
        boolean strongKey = false;
        ManagedEntity oldEntity = null;

        if(wwn != null){
            strongKey = true;
            if( (oldEntity = s_newWWN.put(uid, wwn, entity, false)) != null){
                s_newWWN.remove(uid);
                s_newWWN.put(oldEntity.getUID(), wwn, oldEntity, false);
                throw new Exception("Unexpected duplicate wwn current = " + entity.toString() + 
                                    "Previous = " + oldEntity.toString());
            }
        }

        if(guid != null){
            strongKey = true;
            if( ((oldEntity = s_newUUID.put(uid, guid, entity, false)) != null) && (wwn == null) ){
                s_newUUID.remove(uid);
                s_newUUID.put(oldEntity.getUID(), guid, oldEntity, false);
                throw new Exception("Unexpected duplicate uuid/guid current = " + entity.toString() + 
                                    "Previous = " + oldEntity.toString());

            }
        }

        if(acquiredSerialNumber != null){
            strongKey = true;
            ExtendedKey ekey = new ExtendedKey(acquiredSerialNumber, acquiredProductNumber);
            if( ((oldEntity = s_newAcquiredSerial.put(uid, ekey, entity, false)) != null)
                    && (wwn == null) && (guid == null) ){
                s_newAcquiredSerial.remove(uid);
                s_newAcquiredSerial.put(oldEntity.getUID(), ekey, oldEntity, false);
                throw new Exception("Unexpected duplicate serial number current = " + entity.toString() + 
                                    "Previous = " + oldEntity.toString());

            }
        }
        // The storage name is indexed for every entity, even one with no other key.
        s_filenames.put(uid, storageName, entity, false);

        if(enteredSerialNumber != null){
            ExtendedKey ekey = new ExtendedKey(enteredSerialNumber, enteredProductNumber);
            addSoftDoubleExtendedKey(s_newEnteredSerial, entity, ekey, strongKey, ManagedEntity.ENTERED_SERIAL);
        }

        if(acquiredMacAddress != null){
            addSoftDoubleKey(s_newMacAddress, entity, acquiredMacAddress, strongKey, ManagedEntity.ACQUIRED_MACADDRESS);
        }

        if(hName != null){
            ExtendedKey ekey = new ExtendedKey(hName);
            addSoftDoubleExtendedIgnoreCaseKey(s_newNames, entity, ekey, strongKey, ManagedEntity.NAME);
        }
        
        if(systemIp != null){
            addSoftDoubleKey(s_newIps, entity, systemIp, strongKey, ManagedEntity.SYSTEMIP);
        }

        // writeKeys runs before the uid entry, and the uid entry comes last among the indexes, so
        // size and getSystems count only an entity whose keys are all in place.
        entity.writeKeys();
        s_uid.put(uid, entity);
        // Recording the stamp here keeps this cache's own change from looking newer to
        // factoryRefresh; the callback is told last, after the entity is fully indexed.
        setFactoryTime();
        if(s_notifyee != null){
            s_notifyee.added(entity);
        }
    }

    /**
     * Removes the entity with the given uid from all indexes of the cache.
     * @return
     *          The removed entity, or null when none was cached.
     */
    public static ManagedEntity remove(String uid, boolean replacement){
        // The uid index decides everything: a uid that is not there changes nothing, records no
        // stamp, sends no notification and returns null.
        ManagedEntity entity = null;
        s_logger.fine("removeFromCache " + uid);
        entity = s_uid.remove(uid);
        if (entity != null) {
            // Each secondary table is cleared by uid, so the entity's current key values are not
            // needed; this lets update remove an entity whose keys were changed in place.
            s_filenames.remove(uid);
            s_newNames.remove(uid);
            s_newIps.remove(uid);
            s_newMacAddress.remove(uid);
            s_newWWN.remove(uid);
            s_newUUID.remove(uid);
            s_newAcquiredSerial.remove(uid);
            s_newEnteredSerial.remove(uid);
            setFactoryTime();
            if (s_notifyee != null) {
                s_notifyee.removed(uid);
            }
        }
        return entity;
    }

    /**
     * Removes the old entry under the same uid first, so add does not see the entity's own old
     * keys as duplicates; when add throws, a previously cached other object is added back, and
     * the same object, whose old keys are gone, is refused before its entries are removed.
     * Returns the previously cached entity, or null.
     */
    protected static ManagedEntity update(ManagedEntity entity) throws Exception{
        // Returns null both when nothing was cached and when the entity is type-inconsistent; in
        // the latter case the cache is not touched.
        ManagedEntity result = null;
        boolean replacement = false;
        if (entity.isTypeConsistent()) {
            if (entity != null) {
                String uid = entity.getUID();
                result = s_uid.get(uid);
                if (result == entity) {
                    // Its keys changed in place, so its old entries can't be added back: a strong
                    // key that add refuses (held by another entity) is refused while they stand.
                    String wwn = entity.get(ManagedEntity.WWN);
                    String guid = entity.get(ManagedEntity.UUID);
                    String serial = entity.get(ManagedEntity.ACQUIRED_SERIAL);
                    ManagedEntity holder = s_newWWN.get(null, wwn);
                    if (wwn == null) {
                        holder = s_newUUID.get(null, guid);
                        if (guid == null && serial != null) {
                            holder = s_newAcquiredSerial.get(new ExtendedKey(serial, entity.get(ManagedEntity.ACQUIRED_PRODUCTID)), false);
                        }
                    }
                    if (holder != null && holder != entity) {
                        throw new Exception("Unexpected duplicate strong key current = " + entity.toString() +
                                            "Previous = " + holder.toString());
                    }
                }
                if (result != null) {
                    remove(uid, replacement);
                }
                try {
                    add(entity, replacement);
                } catch (Exception e) {
                    if (result != null && result != entity) {
                        add(result, replacement);
                    }
                    throw e;
                }
            }
        } else {
            s_logger.log(Level.FINE,"Type inconsistent "  + entity.getUID() + 
                                    " type = " + entity.getType() + 
                                    " Loaded type = " + entity.getLoadedType());
        }
        return result;
    }

    /**
     * Clears every index but leaves the factory stamp alone, and sends only the reset callback,
     * not a removal for each entity.
     */
    protected static void reset(){
        s_filenames.clear();
        s_uid.clear();
        s_newNames.clear();
        s_newAcquiredSerial.clear();
        s_newEnteredSerial.clear();
        s_newMacAddress.clear();
        s_newIps.clear();
        s_newWWN.clear();
        s_newUUID.clear();
        if (s_notifyee != null) {
            s_notifyee.reset();
        }
    }

    /**
     * A dotted host name counts as fully qualified; a bare name, an ip, null, or a name that
     * begins with a dot does not, since the dot must come after the first character.
     */
    private static boolean isFQDN(String name){
        boolean result = false;
        if( (name != null) && (!Networking.isIp(name)) && (name.indexOf('.')>0) ){
            result = true;
        }
        return result;
    }

    /**
     * Every lookup trace goes to FINE, prefixed with the messageId when one is given.
     */
    private static void logMessage(String messageId, String message){
        if(messageId != null){
            s_logger.fine(messageId + " " + message);
        }else{
            s_logger.fine(message);
        }
    }

}
