/*
 * A Vector of BackupJobEntry items; addJob wraps each name, and Vector.add appends, so the
 * server's order is kept.
 */
package com.ixdaria.obc.core.rset.file;

import java.util.Vector;

/**
 * The backup jobs of a backup set in the order the server listed them.
 */
public class BackupJobList extends Vector
{
    public BackupJobList(int initialCapacity, int capacityIncrement)
    {
        super(initialCapacity, capacityIncrement);
    }

    public void addJob(String jobName)
    {
        add(new BackupJobEntry(jobName));
    }
}
