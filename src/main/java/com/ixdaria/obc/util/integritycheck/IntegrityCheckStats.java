/*
 * Accumulates one integrity-check run's file counts and sizes into fields inherited from
 * BackupStats, split into current and retained totals.
 */
package com.ixdaria.obc.util.integritycheck;

import com.ixdaria.afc.bfs.cloud.BackupStats;

/**
 * Collects the counts and sizes from one integrity check run.
 */
public final class IntegrityCheckStats extends BackupStats
{
    public static void addBytes(long bytes)
    {

    }

    /**
     * updateStats in IntegrityCheck uses these current adders only for files in the job "Current",
     * and uses the retained adders below for files in any other job.
     */
    public final void addCurrentFileCount(long n) { fileCount += n; }

    public final void addCurrentFileSize(long n) { fileSize += n; }

    public final void addCurrentOriginalSize(long n) { originalFileSize += n; }

    public final void addRetainedFileCount(long n) { retainedFileCount += n; }

    public final void addRetainedFileSize(long n) { retainedFileSize += n; }

    public final void addRetainedOriginalSize(long n) { retainedOriginalFileSize += n; }

    public final void addRemoteBytes(long plFileSize)
    {

    }

}
