/*
 * Counts the work of a merge. All counters are behind the object lock, so several worker threads
 * can add to one result.
 */
package com.alrero.backupcmd;

/**
 * What a retention merge (or a delta merge) did on a destination: how many file versions it
 * looked at, how many it merged into later versions or removed, and the bytes removed.
 */
public final class MergeResult
{
	private int checkedCount = 0;
	private int mergedCount = 0;
	private int deletedCount = 0;
	private long deletedSize = 0L;
	private boolean cancelled = false;

	public final synchronized void addChecked()
	{
		checkedCount++;
	}

	public final synchronized void addMerged()
	{
		mergedCount++;
	}

	public final synchronized void addDeleted(long size)
	{
		deletedCount++;
		// Counts one removed version and adds its size; for example, two calls with 100 and 50
		// give deleted=2 (150 bytes).
		deletedSize += size;
	}

	final synchronized void setCancelled()
	{
		cancelled = true;
	}

	public final synchronized int getCheckedCount() { return checkedCount; }

	public final synchronized int getMergedCount() { return mergedCount; }

	public final synchronized int getDeletedCount() { return deletedCount; }

	public final synchronized long getDeletedSize() { return deletedSize; }

	public final synchronized boolean isCancelled() { return cancelled; }

	public final synchronized String toString()
	{
		// Example: "checked=10, merged=3, deleted=2 (150 bytes)", followed by ", cancelled" when
		// the merge was cancelled.
		return "checked=" + checkedCount + ", merged=" + mergedCount + ", deleted=" + deletedCount + " (" + deletedSize + " bytes)" + (cancelled ? ", cancelled" : "");
	}
}
