/*
 * Keeps B+ tree key entries sorted through SortedList and finds an exact entry by binary search
 * plus a short scan. maxKeys is stored for the node split and read back through getMaxKeys.
 */
package com.alrero.backup;

import java.util.Collection;
import java.util.Comparator;

/**
 * The entries of a B+ tree key node in the order of the index comparator (equal keys in the order
 * they were added), with the node size they are split at.
 */
public class KeyMapList extends SortedList
{
	private final int maxKeys;

	public KeyMapList(Collection entries, Comparator comparator, int maxKeys)
	{
		super(entries, comparator);
		this.maxKeys = maxKeys;
	}

	public final int getMaxKeys()
	{
		return maxKeys;
	}

	/** Position of the entry equal to entry (same key and target), or -1. */
	public final int find(Object entry)
	{
		Comparator c = comparator();
		// first starts at size(), so when no entry compares at or above entry, the scan below runs
		// zero times and -1 comes back; the same happens for an empty list.
		int lo = 0, hi = size() - 1, first = size();
		while (lo <= hi)
		{
			int mid = (lo + hi) >>> 1;
			if (c.compare(get(mid), entry) < 0)
				lo = mid + 1;
			else
			{
				// This loop finds the lower bound. For keys 1,3,3,3,5 and a key-3 entry: mid 2
				// sets first to 2, mid 0 moves lo to 1, mid 1 sets first to 1, and the search ends
				// with first = 1.
				first = mid;
				hi = mid - 1;
			}
		}
		// Entries that compare equal can still differ in target, so each one in the run is checked
		// with equals.
		for (int i = first; i < size() && c.compare(get(i), entry) == 0; i++)
			if (get(i).equals(entry))
				return i;
		return -1;
	}
}
