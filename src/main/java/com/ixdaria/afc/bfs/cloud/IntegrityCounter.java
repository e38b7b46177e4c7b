/*
 * Keeps a running count of entries and a byte total that several threads may add to; every access
 * locks the counter.
 */
package com.ixdaria.afc.bfs.cloud;

/** Counts the entries and bytes a request task stored on its destination. */
public class IntegrityCounter
{
	private long count;
	private long bytes;

	/**
	 * Each call adds one entry and its size together under the same lock.
	 */
	public synchronized void add(long size)
	{
		count++;
		bytes += size;
	}

	public synchronized long getCount()
	{
		return count;
	}

	public synchronized long getBytes()
	{
		return bytes;
	}
}
