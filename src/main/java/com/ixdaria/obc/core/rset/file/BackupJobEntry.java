/*
 * Wraps one job name from the server; toString returns that name, so a printed list of entries
 * shows just the names.
 */
package com.ixdaria.obc.core.rset.file;

/**
 * One backup job of a backup set as the server lists it ("Current" or a job name).
 */
public class BackupJobEntry
{
    private final String jobName;

    public BackupJobEntry(String jobName)
    {
        this.jobName = jobName;
    }

    public final String getJobName()
    {
        return jobName;
    }

    public String toString()
    {
        return jobName;
    }
}
