/*
 * Immutable value that stores the backup set, job and destination identifiers and the start time
 * of one recorded job start; the constructor keeps the four values and the getters return them
 * unchanged.
 */
package com.alrero.backupcmd;

/** The start of one job of a backup set on a destination, as the statistics recorded it. */
public final class BackupStatisticsEntry
{
    private final String backupSetId;
    private final String jobName;
    private final String destinationId;
    private final long startTime;

    public BackupStatisticsEntry(String backupSetId, String jobName, String destinationId, long startTime)
    {
        this.backupSetId = backupSetId;
        this.jobName = jobName;
        this.destinationId = destinationId;
        this.startTime = startTime;
    }

    public String getBackupSetId() { return backupSetId; }

    public String getJobName() { return jobName; }

    public String getDestinationId() { return destinationId; }

    public long getStartTime() { return startTime; }
}
