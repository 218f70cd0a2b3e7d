/*
 * Two-key value table in which every map is a HashtableIgnoreCase and the ownership check in
 * remove compares key1 with equalsIgnoreCase. A value is primary for one key1 and one key2; add
 * queues extra values per key2 when duplicates are allowed, and removing the primary holder
 * promotes the newest queued one through put. toHashtableIgnoreCase exposes either key's primary
 * map as a new HashtableIgnoreCase.
 */
package com.hp.svctools.managedentities;

import com.hp.svctools.util.HashtableIgnoreCase;

import java.util.Vector;
import java.util.logging.Logger;

public class DoubleKeyedHashtableIgnoreCase<V>
{
    private Logger                          m_logger                        = null;
    private HashtableIgnoreCase<String, V>           m_key1hash                      = new HashtableIgnoreCase<String, V>();
    private HashtableIgnoreCase<String, DuplicateKey<V, String>>   
                                                                            m_key1ahash                     = new HashtableIgnoreCase<String, DuplicateKey<V, String>>();
    private HashtableIgnoreCase<String, V>           m_key2hash                      = new HashtableIgnoreCase<String, V>();
    private HashtableIgnoreCase<String, Vector<DuplicateKey<V, String>>>  
                                                                            m_key2ahash                     = new HashtableIgnoreCase<String, Vector<DuplicateKey<V, String>>>();
    /**
     * Cross-links: the key2 each key1 was put under, and the key1 that currently owns each key2.
     */
    private HashtableIgnoreCase<String, String>             m_key1ToKey2                    = new HashtableIgnoreCase<String, String>();
    private HashtableIgnoreCase<String, String>             m_key2ToKey1                    = new HashtableIgnoreCase<String, String>();
    private boolean                         m_duplicatesAllowed             = false;
    private String                          m_name                          = "";

    public DoubleKeyedHashtableIgnoreCase()
    {
    }

    public DoubleKeyedHashtableIgnoreCase(String name, Logger logger, boolean duplicatesAllowed)
    {
        m_duplicatesAllowed = duplicatesAllowed;
        m_name = name;
        m_logger = logger;
    }

    public synchronized V put(String key1, String key2, V value, boolean dontSuperceed)
    {
        V rval = null;
        logMessage(m_logger, this, m_name, "Put " + key1 + " " + key2);

        // A null key only prints a stack trace and returns null without storing.
        if (key1 == null || key2 == null )
        {
            Thread.dumpStack();
        }
        else if (dontSuperceed && get(null, key2) != null)
        {
            // If dontSuperceed is set and key2 already holds a value, the given value is returned
            // unstored.
            rval = value;
        }
        else
        {
            m_key1hash.put(key1, value);
            rval = m_key2hash.get(key2); // get old one
            m_key2hash.put(key2, value); // overlay
            // key1 now owns key2; a key1 put earlier under the same key2 keeps its own entry, but
            // its later remove leaves key2's value alone.
            m_key1ToKey2.put(key1, key2);
            m_key2ToKey1.put(key2, key1);
        }
        return rval;
    }

    public synchronized void add(String key1, String key2, V value)
    {
        logMessage(m_logger, this, m_name, "Add " + key1 + " " + key2);
        if (m_duplicatesAllowed && key1 != null && key2 != null)
        {
            Vector<DuplicateKey<V, String>> duplicateVector = m_key2ahash.get(key2);

            if (duplicateVector == null)
            {
                duplicateVector = new Vector<DuplicateKey<V, String>>();
            }
            DuplicateKey<V, String> duplicateKey = new DuplicateKey<V, String>(duplicateVector, duplicateVector
                    .size(), key1, key2, value);
            // Re-adding a key1 replaces its m_key1ahash entry; the older DuplicateKey stays in the
            // vector.
            m_key1ahash.put(key1, duplicateKey);
            duplicateVector.add(duplicateKey);
            m_key2ahash.put(key2, duplicateVector);
        }
    }

    /**
     * Returns key2's primary value if key1 owned it; otherwise null, even when a queued duplicate
     * is dropped.
     */
    public synchronized V remove(String key1)
    {
        V rval = null;
        V held = m_key1hash.remove(key1);
        String key2 = m_key1ToKey2.remove(key1);
        // equalsIgnoreCase lets a key1 differing only in letter case from the recorded owner still
        // count as owner.
        if (held != null && key1.equalsIgnoreCase(m_key2ToKey1.get(key2)))
        {
            logMessage(m_logger, this, m_name, "Remove " + key1);

            m_key2ToKey1.remove(key2);

            rval = m_key2hash.remove(key2);

            // Comes after the removals so they cannot erase the value promote stores.
            promote(key2);
        }
        else if (m_duplicatesAllowed)
        {
            removeDuplicate(key1);
        }
        return rval;
    }

    public V get(String key1)
    {
        return m_key1hash.get(key1);
    }

    /**
     * Reads by key2 only; key1 is ignored and a null key2 yields null.
     */
    public V get(String key1, String key2)
    {
        V rval = null;

        if (key2 != null)
        {
            rval = m_key2hash.get(key2);
        }
        return rval;
    }

    public synchronized void clear()
    {
        logMessage(m_logger, this, m_name, "Clear");
        m_key1hash.clear();
        m_key1ahash.clear();
        m_key2hash.clear();
        m_key2ahash.clear();
        m_key1ToKey2.clear();
        m_key2ToKey1.clear();
    }

    public int size()
    {
        return m_key1hash.size();
    }

    /**
     * true picks the key1 map, false the key2 map; queued duplicates are in neither.
     */
    public HashtableIgnoreCase<String, V> toHashtableIgnoreCase(boolean key1)
    {
        HashtableIgnoreCase<String, V> rval = null;
        
        if (key1)
        {
            rval = new HashtableIgnoreCase<String, V>(m_key1hash);
        }
        else
        {
            rval = new HashtableIgnoreCase<String, V>(m_key2hash);
        }
        return rval;
    }
    
    private void promote(String key2)
    {
        if (m_duplicatesAllowed)
        {
            Vector<DuplicateKey<V, String>> duplicateVector = m_key2ahash.get(key2);

            if (duplicateVector != null)
            {
                DuplicateKey<V, String> duplicateKey = duplicateVector.get(duplicateVector.size() - 1);
                String key1 = duplicateKey.getKey1();
                logMessage(m_logger, this, m_name, "Promote " + key1 + " " + key2);

                // removeDuplicate runs first, taking the newest entry out of the queue (and
                // dropping the vector if it empties) before put makes it primary.
                put(key1, key2, removeDuplicate(key1), false);
            }
        }
    }

    private V removeDuplicate(String key1)
    {
        V rval = null;
        DuplicateKey<V, String> duplicateKey = m_key1ahash.remove(key1);

        if (duplicateKey != null)
        {
            Vector<DuplicateKey<V, String>> vector = duplicateKey.getVector();
            int offset = duplicateKey.getOffset();
            vector.remove(offset);
            reviseOffsets(vector, offset);
            rval = duplicateKey.getValue();
            if (vector.size() == 0)
            {
                m_key2ahash.remove(duplicateKey.getKey2());
            }
        }
        return rval;
    }

    /**
     * Entries past the removed slot hold offsets above it, so each drops by one: offsets 0,1,2
     * with 0 removed become 0,1.
     */
    private void reviseOffsets(Vector<DuplicateKey<V, String>> vector, int offset)
    {
        for (int i = offset; i < vector.size(); i++)
        {
            vector.elementAt(i).decrementOffset(offset);
        }
    }

    /**
     * Formats thread name, simple class name and table name ahead of msg; logs at FINEST only if a
     * logger is given.
     */
    protected static void logMessage(Logger logger, Object x, String name, String msg)
    {
        String cname = x.getClass().getName();
        cname = cname.substring(cname.lastIndexOf(".") + 1);

        msg = Thread.currentThread().getName() + " " + cname + " " + name + ":" + msg;

        if (logger != null)
        {
            logger.finest(msg);
        }
    }
}
