/*
 * Adds little to DestinationInfo: construction passes the profile up and may fail with
 * BackupSetInitException, getBackupTypes always returns an empty array, and isSupported delegates
 * to the inherited system state check.
 */
package com.alrero.backupcmd;

import com.ixdaria.obc.core.profile.BackupSetType;

/**
 * The handler of a System State backup set: the Windows backup tool writes the system state into
 * the set's backup target (its systemstatebackup command), which the set's file backup then sends.
 */
public final class SystemStateBackupSet extends DestinationInfo
{
    /** Root path of the system state source. */
    public static final String SYSTEM_STATE_PATH = "System State";

    public SystemStateBackupSet(BackupSetType profile) throws BackupSetInitException
    {
        super(profile);
    }

    public static ArrayUtil[] getBackupTypes()
    {
        return new ArrayUtil[0];
    }

    /** The backup tool that writes the system state is present. */
    public static boolean isSupported()
    {
        return isSystemStateSupported();
    }
}
