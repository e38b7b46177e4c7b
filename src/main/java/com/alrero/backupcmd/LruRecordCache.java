/*
 * Caps a record cache by evicting the least recently used entry.
 */
package com.alrero.backupcmd;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A record cache holding at most the given number of records; the least recently used goes first.
 */
public final class LruRecordCache extends LinkedHashMap implements RecordCache
{
	private final int capacity;

	public LruRecordCache(int capacity)
	{
		// The true puts the map in access order, so get moves an entry to the newest end, not only
		// put.
		super(16, 0.75f, true);
		this.capacity = capacity;
	}

	protected boolean removeEldestEntry(Map.Entry eldest)
	{
		// Runs after each insertion; with capacity 2, a third key evicts the entry used least
		// recently. A capacity of 0 or less evicts every new entry.
		return size() > capacity;
	}
}
