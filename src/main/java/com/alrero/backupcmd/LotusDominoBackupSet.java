/*
 * Wraps the Lotus Notes handler built in Domino mode, so the set gets a DominoBackupSet. Its
 * construction failures surface as BackupSetInitException. getHandler passes that backup through,
 * getBackupTypes asks DominoBackupSet, and execute does nothing.
 */
package com.alrero.backupcmd;

import com.alrero.backup.DominoBackupSet;
import com.alrero.backup.LotusBackupSetBase;
import com.ixdaria.obc.core.bset.file.Callback;
import com.ixdaria.obc.core.profile.BackupSetType;

/** The Lotus Domino backup handler of a set: the program's Domino backup (com.alrero.backup.DominoBackupSet) on the server's notes.ini. */
public final class LotusDominoBackupSet implements Callback
{
    private final LotusNotesBackupSet handler;

    public LotusDominoBackupSet(BackupSetType set) throws BackupSetInitException
    {
        // Passing true makes the Notes wrapper build a DominoBackupSet instead of a LotusBackup.
        handler = new LotusNotesBackupSet(set, true);
    }

    public static ArrayUtil[] getBackupTypes()
    {
        return DominoBackupSet.getBackupTypes();
    }

    /** The set's Domino backup, which the Domino backup command takes as the set's file accessor. */
    public LotusBackupSetBase getHandler()
    {
        return handler.getHandler();
    }

    public void execute()
    {
    }
}
