/*
 * Stand-in for the Lotus Notes backup handler, which works through Windows/host native libraries that
 * cannot be had here: creating it reports the type as not available, it has no backup types.
 */
package com.alrero.backupcmd;

import com.ixdaria.obc.core.bset.file.Callback;

public final class LotusNotesBackupSet implements Callback
{
    public LotusNotesBackupSet() throws BackupSetInitException
    {
        throw new BackupSetInitException("[LotusNotesBackupSet] Lotus Notes is not available on this platform.");
    }

    public static ArrayUtil[] getBackupTypes()
    {
        return new ArrayUtil[0];
    }

    public void execute()
    {
        throw new UnsupportedOperationException("[LotusNotesBackupSet] Lotus Notes is not available on this platform.");
    }
}
