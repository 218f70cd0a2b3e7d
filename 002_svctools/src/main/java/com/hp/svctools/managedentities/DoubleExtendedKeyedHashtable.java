/*
 * Keeps values reachable by a String key1 and by an ExtendedKey key2, with one primary value per
 * key2 and, when duplicates are allowed, a queue of further values per key2. put writes the
 * primary maps and both cross-link maps; add only queues a DuplicateKey. remove(key1) drops the
 * primary entry, then promote moves the newest queued duplicate for that key2 into the primary
 * slot via put. Writes are synchronized; the plain get and size calls are not.
 */
package com.hp.svctools.managedentities;

import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Logger;

public class DoubleExtendedKeyedHashtable<V>
{
    private Logger							m_logger						= null;
    private Hashtable<String, V>			m_key1hash						= new Hashtable<String, V>();
    private Hashtable<String, DuplicateKey<V, ExtendedKey>>	
                                                                            m_key1ahash						= new Hashtable<String, DuplicateKey<V, ExtendedKey>>();
    private ExtendedKeyHashtable<V>			m_key2hash						= new ExtendedKeyHashtable<V>();
    private ExtendedKeyHashtable<Vector<DuplicateKey<V, ExtendedKey>>>	m_key2ahash						= new ExtendedKeyHashtable<Vector<DuplicateKey<V, ExtendedKey>>>();
    /**
     * Cross-links: which key2 a key1 was put under, and which key1 currently owns a key2; remove
     * acts on key2 only when both agree.
     */
    private Hashtable<String, ExtendedKey>	m_key1ToKey2					= new Hashtable<String, ExtendedKey>();
    private ExtendedKeyHashtable<String>	m_key2ToKey1					= new ExtendedKeyHashtable<String>();
    private boolean							m_duplicatesAllowed				= false;
    private String							m_name							= "";

    public DoubleExtendedKeyedHashtable()
    {
    }

    public DoubleExtendedKeyedHashtable(String name, Logger logger,
            boolean duplicatesAllowed)
    {
        this.m_duplicatesAllowed = duplicatesAllowed;
        this.m_name = name;
        m_logger = logger;
    }

    public synchronized V put(String key1, ExtendedKey key2, V value,
            boolean dontSuperceed)
    {
        V rval = null;
        DoubleKeyedHashtable.logMessage(m_logger, this, m_name,
                "Put " + key1 + " " + key2);

        // A null key or undefined key2 only prints a stack trace; nothing is stored and null is
        // returned.
        if (key1 == null || key2 == null || !key2.isDefined())
        {
            Thread.dumpStack();
        }
        else if (dontSuperceed && get(key2, false) != null)
        {
            // With dontSuperceed set and key2 already holding a value, nothing changes and the
            // given value is returned instead of an old one.
            rval = value;
        }
        else
        {
            m_key1hash.put(key1, value);
            rval = m_key2hash.get(key2, false); // get old one
            m_key2hash.put(key2, value); // overlay
            m_key1ToKey2.put(key1, key2);
            m_key2ToKey1.put(key2, key1);
        }
        return rval;
    }

    public synchronized void add(String key1, ExtendedKey key2, V value)
    {
        DoubleKeyedHashtable.logMessage(m_logger, this, m_name,
                "Add " + key1 + " " + key2);
        if (m_duplicatesAllowed && key1 != null && key2 != null
                && key2.isDefined())
        {
            Vector<DuplicateKey<V, ExtendedKey>> duplicateVector = m_key2ahash
                    .get(key2, false);

            if (duplicateVector == null)
            {
                duplicateVector = new Vector<DuplicateKey<V, ExtendedKey>>();
            }
            // Offset is the vector size before appending, so the third add for one key2 gets
            // offset 2.
            DuplicateKey<V, ExtendedKey> duplicateKey = 
            	new DuplicateKey<V, ExtendedKey>(duplicateVector,
                    duplicateVector.size(), key1, key2, value);
            m_key1ahash.put(key1, duplicateKey);
            duplicateVector.add(duplicateKey);
            m_key2ahash.put(key2, duplicateVector);
        }
    }

    public synchronized V remove(String key1)
    {
        V rval = null;
        V held = m_key1hash.remove(key1);
        ExtendedKey key2 = m_key1ToKey2.remove(key1);
        // key1 owns key2 only while the reverse link points back to it: after put(a,k) and
        // put(b,k), remove(a) finds b here, falls to the duplicate branch and b's value stays.
        if (held != null && key1.equals(m_key2ToKey1.get(key2, false)))
        {
            DoubleKeyedHashtable.logMessage(m_logger, this, m_name,
                    "remove " + key1);

            m_key2ToKey1.remove(key2);

            rval = m_key2hash.remove(key2);

            // Runs after key2's entries are cleared, otherwise those removals would erase the
            // value promote puts back.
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

    public V get(ExtendedKey key2, boolean extOptional)
    {
        V rval = null;

        if (key2 != null)
        {
            rval = m_key2hash.get(key2, extOptional);
        }
        return rval;
    }

    public synchronized void clear()
    {
        DoubleKeyedHashtable.logMessage(m_logger, this, m_name, "Clear");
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

    private void promote(ExtendedKey key2)
    {
        if (m_duplicatesAllowed)
        {
            Vector<DuplicateKey<V, ExtendedKey>> duplicateVector = 
            	m_key2ahash.get(key2, false);

            if (duplicateVector != null)
            {
                DuplicateKey<V, ExtendedKey> duplicateKey = 
                	duplicateVector.get(duplicateVector.size() - 1);
                String key1 = duplicateKey.getKey1();
                DoubleKeyedHashtable.logMessage(m_logger, this, m_name,
                        "Promote " + key1 + " " + key2);

                // removeDuplicate is evaluated first, so the newest entry (last in the vector) has
                // left the queue before put makes it primary.
                put(key1, key2, removeDuplicate(key1), false);
            }
        }
    }

    private V removeDuplicate(String key1)
    {
        V rval = null;
        DuplicateKey<V, ExtendedKey> duplicateKey = m_key1ahash.remove(key1);

        if (duplicateKey != null)
        {
            Vector<DuplicateKey<V, ExtendedKey>> vector = duplicateKey.getVector();
            int offset = duplicateKey.getOffset();
            vector.remove(offset);
            reviseOffsets(vector, offset);
            rval = duplicateKey.getValue();
            // An empty vector is dropped so promote sees null instead of reading index -1.
            if (vector.size() == 0)
            {
                m_key2ahash.remove(duplicateKey.getKey2());
            }
        }
        return rval;
    }

    /**
     * Entries from offset on slid down one slot and each holds an offset above the removed one, so
     * each is lowered by one: offsets 0,1,2 with 1 removed leave the last entry at 1.
     */
    private void reviseOffsets(Vector<DuplicateKey<V, ExtendedKey>> vector, int offset)
    {
        for (int i = offset; i < vector.size(); i++)
        {
            vector.elementAt(i).decrementOffset(offset);
        }
    }
}
