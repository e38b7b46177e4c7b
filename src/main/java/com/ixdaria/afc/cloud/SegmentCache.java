/*
 * Keeps a capacity-bounded set of keys in two mirrored sorted maps: keyByIndex orders keys by the
 * sequence number of their latest put, and indexByKey maps each key back to that number. When an
 * insert pushes the size past capacity, put evicts the lowest sequence and calls the subclass hook
 * onRemove; removeByKey drops a key without calling that hook. create picks the concrete subclass
 * from the manager's type, and close flushes once and then empties both maps.
 */
package com.ixdaria.afc.cloud;

import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.cache.AbstractCachedCloudManager;
import com.ixdaria.afc.cloud.cache.CloudSourceInfoCache;
import com.ixdaria.afc.cloud.local.LocalSegmentCache;
import com.ixdaria.afc.cloud.obs.ObsServiceLogUploader;

import java.io.IOException;
import java.sql.SQLException;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Tracks keys by their latest put sequence and evicts the oldest key once the capacity is exceeded.
 */
public abstract class SegmentCache<C extends Object>
{
	private int capacity;
	private volatile SortedMap<Integer, String> keyByIndex = new TreeMap<Integer, String>();
	private volatile SortedMap<String, Integer> indexByKey = new TreeMap<String, Integer>();
	protected volatile boolean closed = false;
	private volatile int sequence = 0;

	protected SegmentCache(int capacity)
	{
		this.capacity = capacity;
	}

	/**
	 * Any other manager type gets a debug event and a null result; the TaskQueue branch receives
	 * no capacity.
	 */
	public static SegmentCache create(CloudManager tManager, int capacity)
	{
		if (tManager instanceof com.alrero.backup.LocalDiskManager)
		{
			return new LocalSegmentCache(capacity);
		}
		else if (tManager instanceof ObsServiceLogUploader)
		{
			return new com.ixdaria.afc.cloud.obs.TaskQueue();
		}
		else if (tManager instanceof AbstractCachedCloudManager)
		{
			return new CloudSourceInfoCache(capacity, tManager.getTempStorage());
		}
		else
		{
			tManager.getEventDispatcher().fireDebugEvent("Failed to initialize SegmentCache, CloudManager not supported.");
			return null;
		}
	}

	/**
	 * The closed flag is set before flush, so a second call returns at once even if the first
	 * flush threw; the nested finally blocks clear both maps whatever flush or the first clear
	 * does.
	 */
	public final synchronized void close() throws IOException, SQLException
	{
		if (closed)
		{
			return;
		}

		closed = true;
		try
		{
			flush();
		}
		finally
		{
			try
			{
				keyByIndex.clear();
			}
			finally
			{
				indexByKey.clear();
			}
		}
	}

	/**
	 * Called when removing a key from the cache.
	 *
	 * @param key
	 *            The element's key.
	 */
	protected abstract void onRemove(String key) throws CloudException;

	/**
	 * Called when the cache is closed. Implement this to flush resources.
	 */
	protected abstract void flush() throws IOException, SQLException;

	protected synchronized boolean isOverCapacity()
	{
		// A capacity of zero or less means no limit, so nothing is ever evicted.
		if (this.capacity <= 0)
		{
			return false;
		}

		return (this.capacity < keyByIndex.size() ? true : false);
	}

	protected synchronized String evictOldest() throws CloudException
	{
		int index = keyByIndex.firstKey();
		return removeByIndex(index);
	}

	protected synchronized String removeByIndex(int index) throws CloudException
	{
		String key = keyByIndex.remove(index);
		if (key != null)
		{
			indexByKey.remove(key);
			onRemove(key);
		}

		return key;
	}

	protected synchronized Integer removeByKey(String key)
	{
		Integer index = indexByKey.remove(key);
		if (index != null)
		{
			keyByIndex.remove(index);
		}

		return index;
	}

	/**
	 * Example with capacity 2: putting a, b and c gives sequences 1, 2 and 3; the size 3 exceeds
	 * 2, so sequence 1 (a) is evicted and onRemove("a") runs. Putting an existing key again moves
	 * it to the new sequence and drops its old entry from keyByIndex, without any eviction.
	 */
	protected synchronized void put(String key) throws CloudException
	{
		Integer valueOld = indexByKey.put(key, ++sequence);
		keyByIndex.put(sequence, key);
		if (valueOld == null)
		{
			if (isOverCapacity())
			{
				evictOldest();
			}
		}
		else
		{
			keyByIndex.remove(valueOld);
		}
	}
}
