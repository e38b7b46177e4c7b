/*
 * Acts as a bounded least-recently-used attribute cache on a LinkedHashMap in access order. The
 * map evicts the stalest entry after each put that takes it past capacity. Every get counts a hit
 * or a miss for toString. All methods lock on the cache, because even a get reorders the map.
 */
package com.ixdaria.afc.cloud;

import com.alrero.backup.AttributeCache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Attribute cache of at most capacity entries, least recently used dropped first, that counts its
 * hits and misses (the debug variant of ByteBufferImpl).
 */
public class BufferedAttributeCache implements AttributeCache
{
	private final LinkedHashMap<Object, Object> map;
	private long hits;
	private long misses;

	public BufferedAttributeCache(final int capacity)
	{
		// The third argument, true, means access order: each get moves the entry to the newest
		// end. The initial size is capped at 1024 so a large capacity doesn't allocate up front,
		// and a negative capacity makes the map constructor throw.
		map = new LinkedHashMap<Object, Object>(Math.min(capacity, 1024), 0.75f, true)
		{
			@Override
			protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest)
			{
				// Runs after each put. With capacity 2: put a, put b, get a, put c evicts b. With
				// capacity 0, every entry is dropped as soon as it is put.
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
		Object v = map.get(key);
		// A stored null value counts as a miss, the same as a missing key.
		if (v == null) {
			misses++;
		} else {
			hits++;
		}
		return v;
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
		return "BufferedAttributeCache[size=" + map.size() + ", hits=" + hits + ", misses=" + misses + "]";
	}
}
