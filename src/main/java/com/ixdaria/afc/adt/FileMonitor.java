/*
 * A thread-safe byte counter: both methods synchronize on the monitor, so one thread can add while
 * another reads.
 */
package com.ixdaria.afc.adt;

/** Progress of the file a backup task works on: bytes processed so far. */
public class FileMonitor
{
    private long processed = 0L;

    public synchronized void addProcessed(long bytes)
    {
        processed += bytes;
    }

    public synchronized long getProcessed()
    {
        return processed;
    }
}
