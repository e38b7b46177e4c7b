/*
 * Wraps an access-ordered LinkedHashMap behind one lock, so every put or get also marks the entry
 * as most recently used, and an insert that takes the size past capacity drops the eldest entry.
 */
package com.alrero.backup;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache holding at most capacity entries; when full, the least recently used entry is dropped.
 * All methods are synchronized, as upload, download and listing threads share one instance.
 */
public final class ByteBufferImpl implements Cache
{
	private final LinkedHashMap<Object, Object> map;

	public ByteBufferImpl(final int capacity)
	{
		// The last argument, true, orders entries by access; the initial table size is capped at
		// 1024 however large capacity is.
		map = new LinkedHashMap<Object, Object>(Math.min(capacity, 1024), 0.75f, true)
		{
			@Override
			protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest)
			{
				// Checked after each insert. With capacity 2: put a, put b, get a, put c, and b is
				// dropped.
				return size() > capacity;
			}
		};
	}

	public synchronized Object put(Object key, Object value)
	{
		return map.put(key, value);
	}

	public synchronized Object get(Object key)
	{
		return map.get(key);
	}

	public synchronized Object remove(Object key)
	{
		return map.remove(key);
	}

	public synchronized void clear()
	{
		map.clear();
	}

	public synchronized int size()
	{
		return map.size();
	}

	@Override
	public synchronized String toString()
	{
		// Keys are listed from least to most recently used.
		return "ByteBufferImpl" + map.keySet();
	}
}
