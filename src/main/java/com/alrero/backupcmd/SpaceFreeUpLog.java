/*
 * Carries the home folder of one retention run and a one-way cancel flag the run can poll; nothing
 * resets the flag once set.
 */
package com.alrero.backupcmd;

import java.io.File;

/** The retention (space free-up) run a backup job starts after its upload, for the user home given; it can be asked to stop. */
public final class SpaceFreeUpLog implements CancellableJob
{
    private final File homeDir;
    /**
     * Volatile so a cancel() from another thread is seen by the thread running the retention.
     */
    private volatile boolean cancelled = false;

    public SpaceFreeUpLog(File homeDir)
    {
        this.homeDir = homeDir;
    }

    public File getHomeDir()
    {
        return homeDir;
    }

    public void cancel()
    {
        cancelled = true;
    }

    public boolean isCancelled()
    {
        return cancelled;
    }
}
