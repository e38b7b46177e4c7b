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

    public final void addRemoteBytes(long plFileSize)
    {

    }

}
