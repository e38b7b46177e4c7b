/*
 * Stand-in for the Windows System State backup handler, which works through Windows/host native libraries that
 * cannot be had here: creating it reports the type as not available, it has no backup types.
 */
package com.alrero.backupcmd;

import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obc.core.bset.file.Callback;

public final class SystemStateBackupSet implements Callback
{
    public SystemStateBackupSet(BackupSetType profile) throws BackupSetInitException
    {
        throw new BackupSetInitException("[SystemStateBackupSet] Windows System State is not available on this platform.");
    }

    public static ArrayUtil[] getBackupTypes()
    {
        return new ArrayUtil[0];
    }

    /** Root path of the system state source. */
    public static final String SYSTEM_STATE_PATH = "System State";

    public static boolean isSupported()
    {
        return false;
    }

    public void execute()
    {
        throw new UnsupportedOperationException("[SystemStateBackupSet] Windows System State is not available on this platform.");
    }
}
