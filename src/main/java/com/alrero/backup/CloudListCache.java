/*
 * Keeps listings in one static map shared by every caller and guarded by the class lock; entries
 * stay until refresh clears them all.
 */
package com.alrero.backup;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * The listings the restore list tasks made, by key ("CloudRestoreListUtil-&lt;set&gt;-&lt;destination&gt;",
 * with the listed path for a folder); refresh() drops them, so the next read goes to the index.
 */
public final class CloudListCache
{
	/**
	 * Static and unbounded: a put under an existing key replaces the old listing.
	 */
	private static final Map<String, Collection> listings = new HashMap<String, Collection>();

	private CloudListCache()
	{
	}

	public static synchronized void put(String key, Collection listing)
	{
		listings.put(key, listing);
	}

	public static synchronized Collection get(String key)
	{
		// Null for a key that was never listed or has been cleared by refresh.
		return listings.get(key);
	}

	public static synchronized void refresh()
	{
		listings.clear();
	}
}
