/*
 * Base of entries that carry a one-way cancel flag.
 */
package com.ixdaria.afc.bfs;

/**
 * An entry of a backup file system that a running task works on; the task can be told to stop
 * working on it.
 */
public abstract class FileEntry
{
    /**
     * Volatile, so a cancel made on one thread is seen by the task's thread.
     */
    private volatile boolean cancelled;

    public void cancel()
    {
        cancelled = true;
    }

    public final boolean isCancelled()
    {
        return cancelled;
    }
}
