package com.hp.svctools.util;

import java.util.Hashtable;
import java.util.Map;

/**
 * A Hashtable whose String keys match ignoring case. A key keeps the spelling it was first put
 * with, so keys(), keySet() and toString() show that spelling; a later put under another
 * spelling replaces only the value. Keys of other types match as in Hashtable.
 */
public class HashtableIgnoreCase<K, V> extends Hashtable<K, V>
{
	/** Lower-case form of each String key to the spelling it is stored under. */
	private final Hashtable<String, K> m_spellings = new Hashtable<String, K>();

	public HashtableIgnoreCase()
	{
		super();
	}

	public HashtableIgnoreCase(Map<? extends K, ? extends V> map)
	{
		super();
		putAll(map);
	}

	/**
	 * @return the spelling the key is stored under, or the key itself when it is not a String or
	 *         not stored.
	 */
	private Object stored(Object key)
	{
		if (key instanceof String)
		{
			K spelling = m_spellings.get(((String)key).toLowerCase());
			if (spelling != null && super.containsKey(spelling))
				return spelling;
		}
		return key;
	}

	@Override
	public synchronized V get(Object key)
	{
		return super.get(stored(key));
	}

	@Override
	public synchronized boolean containsKey(Object key)
	{
		return super.containsKey(stored(key));
	}

	@Override
	public synchronized V put(K key, V value)
	{
		Object spelling = stored(key);
		if (spelling == key && key instanceof String)
			m_spellings.put(((String)key).toLowerCase(), key);
		return super.put((K)spelling, value);
	}

	@Override
	public synchronized V remove(Object key)
	{
		Object spelling = stored(key);
		if (key instanceof String)
			m_spellings.remove(((String)key).toLowerCase());
		return super.remove(spelling);
	}

	@Override
	public synchronized void clear()
	{
		m_spellings.clear();
		super.clear();
	}
}
