/*
 * Stand-in for the Microsoft SQL Server (VSS) backup handler, which works through Windows/host native libraries that
 * cannot be had here: creating it reports the type as not available, it has no backup types.
 */
package com.alrero.backupcmd;

import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obc.core.bset.file.Callback;

public final class MssqlVssBackupSet implements Callback
{
    public MssqlVssBackupSet(BackupSetType profile) throws BackupSetInitException
    {
        throw new BackupSetInitException("[MssqlVssBackupSet] Microsoft SQL Server (VSS) is not available on this platform.");
    }

    public static ArrayUtil[] getBackupTypes()
    {
        return new ArrayUtil[0];
    }

    public void execute()
    {
        throw new UnsupportedOperationException("[MssqlVssBackupSet] Microsoft SQL Server (VSS) is not available on this platform.");
    }
}
