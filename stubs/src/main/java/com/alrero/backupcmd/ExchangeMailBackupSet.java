/*
 * Stand-in for the Microsoft Exchange mail (MAPI) backup handler, which works through Windows/host native libraries that
 * cannot be had here: creating it reports the type as not available, it has no backup types.
 */
package com.alrero.backupcmd;

import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obc.core.bset.file.Callback;

public final class ExchangeMailBackupSet implements Callback
{
    public ExchangeMailBackupSet(BackupSetType profile) throws BackupSetInitException
    {
        throw new BackupSetInitException("[ExchangeMailBackupSet] Microsoft Exchange mail (MAPI) is not available on this platform.");
    }

    public static ArrayUtil[] getBackupTypes()
    {
        return new ArrayUtil[0];
    }

    public void execute()
    {
        throw new UnsupportedOperationException("[ExchangeMailBackupSet] Microsoft Exchange mail (MAPI) is not available on this platform.");
    }
}
