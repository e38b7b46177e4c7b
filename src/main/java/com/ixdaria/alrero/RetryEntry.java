/*
 * Tracks one queued VM with two clocks. The queue time is fixed at construction, and isExpired
 * measures the retry limit against it. The due time starts at construction, so a new entry is due
 * at once, and setRetryInterval pushes it forward.
 */
package com.ixdaria.alrero;

/**
 * A VM waiting to be backed up: it is due again after its retry interval, and expires when its
 * retry limit (ms since it was queued) has passed.
 */
public class RetryEntry
{
	/** How long (ms) a VM that was found not ready may still be waited for. */
	public static final long RETRY_LIMIT = 10 * 60 * 1000L;
	/** How long (ms) to wait before a VM that was not ready is checked again. */
	public static final long RETRY_INTERVAL = 30 * 1000L;

	private final Object node;
	private final long queued = System.currentTimeMillis();
	private long retryLimit;
	private long due = System.currentTimeMillis();

	public RetryEntry(Object node, long retryLimit)
	{
		this.node = node;
		this.retryLimit = retryLimit;
	}

	public Object getNode()
	{
		return node;
	}

	public boolean isExpired()
	{
		// The comparison is strict, so with RETRY_LIMIT an entry expires from 600001 ms after it
		// was queued.
		return System.currentTimeMillis() - queued > retryLimit;
	}

	public boolean isDue()
	{
		return System.currentTimeMillis() >= due;
	}

	public void setRetryLimit(long retryLimit)
	{
		this.retryLimit = retryLimit;
	}

	/** The entry is due again after interval ms. */
	public void setRetryInterval(long interval)
	{
		due = System.currentTimeMillis() + interval;
	}
}
