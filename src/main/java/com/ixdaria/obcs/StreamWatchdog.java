/*
 * Keeps, per key, a three-slot array of total bytes, last row and last update time in
 * milliseconds.
 */
package com.ixdaria.obcs;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Records when each watched stream last made progress, so a stalled read can be told apart.
 */
public class StreamWatchdog
{
	private final ConcurrentHashMap<String, long[]> progress = new ConcurrentHashMap<String, long[]>();

	/** The stream under key has read bytes more, up to row. */
	public void update(String key, long bytes, int row)
	{
		long[] p = progress.computeIfAbsent(key, k -> new long[3]);
		// computeIfAbsent creates each array only once, and locking the array keeps its three
		// slots updated together.
		synchronized (p)
		{
			p[0] += bytes;
			p[1] = row;
			p[2] = System.currentTimeMillis();
		}
	}
}
