/*
 * Keeps segments in a SegmentCache of the given capacity; both hooks are empty, so removing a key
 * or flushing does no extra work here.
 */
package com.ixdaria.afc.cloud.local;

import com.ixdaria.afc.cloud.SegmentCache;

/**
 * The segment cache of a local destination: its block files are read in place, so a key leaving
 * the cache has nothing to release.
 */
public class LocalSegmentCache extends SegmentCache<Object>
{
	public LocalSegmentCache(int capacity)
	{
		super(capacity);
	}

	@Override
	protected void onRemove(String key)
	{
	}

	@Override
	protected void flush()
	{
	}
}
