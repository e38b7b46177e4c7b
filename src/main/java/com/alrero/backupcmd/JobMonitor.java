/*
 * Measures how long one job runs from start to terminate, and reports the time so far while no end
 * is set.
 */
package com.alrero.backupcmd;

import com.ixdaria.obc.core.ProjectInfo;

/** Times one backup job of a user home: when it started and ended. */
public final class JobMonitor
{
    private final ProjectInfo project;
    private long startTime = -1L;
    private long endTime = -1L;

    public JobMonitor(ProjectInfo project)
    {
        this.project = project;
    }

    public synchronized void start()
    {
        startTime = System.currentTimeMillis();
        endTime = -1L;
    }

    public synchronized void terminate()
    {
        endTime = System.currentTimeMillis();
    }

    /** Milliseconds the job ran (so far, while it runs); 0 before it started. */
    public synchronized long getElapsedTime()
    {
        // Example: a start at 1000 and a terminate at 4000 give 3000; a new start clears the end,
        // so the time runs again.
        return startTime < 0 ? 0L : (endTime < 0 ? System.currentTimeMillis() : endTime) - startTime;
    }
}
