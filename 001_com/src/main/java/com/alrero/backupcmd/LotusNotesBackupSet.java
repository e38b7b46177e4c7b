package com.alrero.backupcmd;

import com.alrero.backup.BackupOptions;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.lotus.LotusBackupManager;
import com.ixdaria.obc.core.bset.file.Callback;
import com.ixdaria.obc.core.profile.BackupSetType;

import java.io.File;
import java.util.ArrayList;

/**
 * The Lotus Notes backup handler: it opens the Notes API of the installation (LotusBackupManager,
 * whose constructor refuses any platform but Windows with its own message) and copies the set's
 * selected databases, or the archived transaction logs of a LOG job, into the set's spool folder,
 * which the set's destination job then backs up.
 */
public final class LotusNotesBackupSet implements Callback
{
    private final LotusBackupManager manager;

    public LotusNotesBackupSet() throws BackupSetInitException
    {
        this(false);
    }

    LotusNotesBackupSet(boolean domino) throws BackupSetInitException
    {
        boolean b64 = BackupOptions.IS_64BIT_JVM;
        try
        {
            manager = domino ? LotusBackupManager.getDominoManager(LotusBackupManager.getDominoDefaultNotesIniPath(b64), b64)
                : LotusBackupManager.getNotesManager(LotusBackupManager.getNotesDefaultNotesIniPath(b64), b64);
        }
        catch (Exception e)
        {
            throw new BackupSetInitException(e.getMessage(), e);
        }
    }

    public static ArrayUtil[] getBackupTypes()
    {
        return new ArrayUtil[0];
    }

    /** Spools the databases the set selects (paths below the data folder), or the archived logs of a LOG job, and returns the spool folder. */
    public File spool(BackupSetType set, String jobType, BackupSetEvent event)
    {
        File dir = new File(new File(new File(set.getContext().getHomeDir(), "temp"), set.getId()), "Lotus");
        dir.mkdirs();
        if ("LOG".equals(jobType))
        {
            report(event, manager.spoolArchiveLogs(new File(dir, "TransactionLog").getPath()));
            return dir;
        }
        String dataDir = manager.getDataDir();
        long versionDate = System.currentTimeMillis();
        ArrayList sources = set.getSelectedSources();
        for (int i = 0; sources != null && i < sources.size(); i++)
        {
            String path = String.valueOf(sources.get(i));
            report(event, manager.backupDB(dataDir, path, new File(dir, path).getPath(), versionDate));
        }
        return dir;
    }

    /** The Notes API answers "" when a call succeeded, else its error. */
    private static void report(BackupSetEvent event, String result)
    {
        if (result != null && result.length() > 0 && event != null)
        {
            event.fireLogErrorEvent(result);
        }
    }

    public void execute()
    {
    }
}
