/*
 * Stand-in for the Lotus Domino backup handler, which works through Windows/host native libraries that
 * cannot be had here: creating it reports the type as not available, it has no backup types.
 */
package com.alrero.backupcmd;

import com.ixdaria.obc.core.bset.file.Callback;

public final class LotusDominoBackupSet implements Callback
{
    public LotusDominoBackupSet() throws BackupSetInitException
    {
        throw new BackupSetInitException("[LotusDominoBackupSet] Lotus Domino is not available on this platform.");
    }

    public static ArrayUtil[] getBackupTypes()
    {
        return new ArrayUtil[0];
    }

    public void execute()
    {
        throw new UnsupportedOperationException("[LotusDominoBackupSet] Lotus Domino is not available on this platform.");
    }
}
