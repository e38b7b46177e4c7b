/*
 * Checked, with a fixed message and no cause, so every instance reads the same.
 */
package com.alrero.backupcmd;

/** The job is older than the latest backup of its set (a job from the past): it is not run. */
public class HistoricalBackupException extends Exception
{
    public HistoricalBackupException()
    {
        super("Historical backup job");
    }
}
