/*
 * Builds either a LotusBackup or a DominoBackupSet for a backup set and hands it out unchanged
 * through getHandler. The public constructor always takes the Notes path. The package-private one,
 * with domino true, serves LotusDominoBackupSet. Whatever the backup's constructor throws comes
 * back as a BackupSetInitException.
 */
package com.alrero.backupcmd;

import com.alrero.backup.DominoBackupSet;
import com.alrero.backup.LotusBackup;
import com.alrero.backup.LotusBackupSetBase;
import com.ixdaria.obc.core.bset.file.Callback;
import com.ixdaria.obc.core.profile.BackupSetType;

/**
 * The Lotus Notes backup handler of a set: the program's Lotus backup (com.alrero.backup.LotusBackup)
 * on the set's notes.ini. Opening it opens the Notes API of the installation (LotusBackupManager,
 * whose constructor refuses any platform but Windows with its own message); the set's destination
 * jobs hand it to the Lotus backup command, which spools the selected databases and backs them up.
 */
public final class LotusNotesBackupSet implements Callback
{
    private final LotusBackupSetBase handler;

    public LotusNotesBackupSet(BackupSetType set) throws BackupSetInitException
    {
        this(set, false);
    }

    LotusNotesBackupSet(BackupSetType set, boolean domino) throws BackupSetInitException
    {
        try
        {
            // The choice is fixed here; the field is final and no other code changes the handler.
            handler = domino ? new DominoBackupSet(set) : new LotusBackup(set);
        }
        catch (Exception e)
        {
            // Any Exception, checked or not, is wrapped, keeping its message and cause.
            throw new BackupSetInitException(e.getMessage(), e);
        }
    }

    public static ArrayUtil[] getBackupTypes()
    {
        return LotusBackup.getBackupTypes();
    }

    /** The set's Lotus backup, which the Lotus backup command takes as the set's file accessor. */
    public LotusBackupSetBase getHandler()
    {
        return handler;
    }

    /**
     * Does nothing; the work happens in the commands that take getHandler.
     */
    public void execute()
    {
    }
}
