/*
 * Checks at construction that the host's MAPI store folder exists and opens one backup manager on
 * it. getBackupManager then hands that same manager to the backup run for the life of this
 * handler.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.obc.core.profile.BackupSetType;

import java.io.File;

/**
 * The handler of a Microsoft Exchange mail (MAPI) backup set, the command its cloud backup set
 * command is given. The host's MAPI store is the folder the setting
 * {@code com.ixdaria.afc.microsoft.mapi.dir} names (its mailboxes its folders); without it, MAPI
 * is not available here.
 */
public final class ExchangeMailBackupSet implements MapiBackupCmd
{
    private final MAPIExMessageBackupManager manager;

    public ExchangeMailBackupSet(BackupSetType profile) throws BackupSetInitException
    {
        // The setting is read once, here, so a later change does not reach an existing handler. A
        // missing setting or a path that is not a folder both end construction with
        // BackupSetInitException, so no handler exists without a manager.
        String dir = System.getProperty("com.ixdaria.afc.microsoft.mapi.dir");
        if (dir == null || !new File(dir).isDirectory())
            throw new BackupSetInitException("[ExchangeMailBackupSet] Microsoft Exchange mail (MAPI) is not available on this platform.");
        manager = new MAPIExMessageBackupManager(new File(dir));
    }

    public MAPIExMessageBackupManager getBackupManager()
    {
        return manager;
    }

    public static ArrayUtil[] getBackupTypes()
    {
        return new ArrayUtil[0];
    }

    public void execute()
    {
    }
}
