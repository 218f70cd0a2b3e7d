/*
 * One queued value in the duplicate lists of the two-key tables: it records both keys, the value,
 * the Vector it sits in and its index there, so a table can remove it from key1 alone.
 */
package com.hp.svctools.managedentities;

import java.util.Vector;

public class DuplicateKey<V,K>
{
    private Vector<DuplicateKey<V,K>>    m_vector                = null;
    private int                     m_offset                = 0;
    private K                    m_key2                  = null;
    private String                  m_key1                  = null;
    private V                       m_value                 = null;
    
    DuplicateKey(Vector<DuplicateKey<V,K>> vector, int offset, String key1, K key2, V value)
    {
        m_vector = vector;
        m_offset = offset;
        m_key2 = key2;
        m_key1 = key1;
        m_value = value; 
    }
    
    public String getKey1()
    {
        return m_key1;
    }
    
    public K getKey2()
    {
        return m_key2;
    }
    
    public Vector<DuplicateKey<V,K>> getVector()
    {
        return m_vector;
    }
    
    public int getOffset()
    {
        return m_offset;
    }


    /**
     * Lowers the stored index by one only when it lies above the removed index; returns the
     * argument unchanged.
     */
    protected int decrementOffset(int offset)
    {
        if (m_offset > offset)
        {
            m_offset--;
        }
        return offset;
    }
    
    public V getValue()
    {
        return m_value;
    }
}
