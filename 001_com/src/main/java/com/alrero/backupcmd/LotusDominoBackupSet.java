package com.alrero.backupcmd;

import com.ixdaria.obc.core.bset.file.Callback;

/** The Lotus Domino backup handler: the Notes handler's spooling over the Domino server's Notes API. */
public final class LotusDominoBackupSet implements Callback
{
    private final LotusNotesBackupSet handler;

    public LotusDominoBackupSet() throws BackupSetInitException
    {
        handler = new LotusNotesBackupSet(true);
    }

    public static ArrayUtil[] getBackupTypes()
    {
        return LotusNotesBackupSet.getBackupTypes();
    }

    /** The spooling handler over the Domino server. */
    public LotusNotesBackupSet getHandler()
    {
        return handler;
    }

    public void execute()
    {
    }
}
