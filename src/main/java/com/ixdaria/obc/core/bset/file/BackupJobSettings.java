/*
 * Read once by Boolean.getBoolean when the class loads: true only when the system property holds
 * "true" in any case, and later changes to the property are not seen.
 */
package com.ixdaria.obc.core.bset.file;

/** Switches of a backup job's server upload, read from system properties when the class loads. */
public final class BackupJobSettings
{
    /** The blocks of a file are queued but not sent to the backup server (a dry run of the server upload). */
    public static final boolean noSendBackupJobBlock = Boolean.getBoolean("com.ixdaria.obc.core.bset.file.BackupJobSettings.noSendBackupJobBlock");

    private BackupJobSettings()
    {
    }
}
