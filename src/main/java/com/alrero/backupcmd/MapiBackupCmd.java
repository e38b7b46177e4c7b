package com.alrero.backupcmd;

import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.obc.core.bset.file.Callback;

/** The command of an Exchange mail (MAPI) backup set, which a cloud backup set command is given as its callback. */
public interface MapiBackupCmd extends Callback
{
    /** The manager of the host's message store that the set's backup reads its mail from; null: none was created. */
    MAPIExMessageBackupManager getBackupManager();
}
