/*
 * Log step of the MySQL runner: it shares the runner's settings and reads the database step's
 * spool directory as its snapshot. validateDestination gathers the file names from
 * "DB_SPOOL_ERROR" entries in the log store into spoolErrors, the same list the file handler
 * holds.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public final class MySqlLogBackupCmd extends MySqlLogBackupBase {

    private final MySqlBackupRunner owner;
    /**
     * The handler gets this list object, and the list is never replaced, so names added in
     * validateDestination are visible to it.
     */
    private ArrayList<String> spoolErrors = new ArrayList<String>(32); 

    public MySqlLogBackupCmd(MySqlBackupRunner runner, BackupSet bset, String dest_unused, String backupType, BackupSetEvent event, String ownerId, File snapshot, AbstractDestination destination)
            throws IOException
    {
        super(bset, dest_unused, backupType, event, ownerId, runner.settings, destination, snapshot);
        owner = runner;
    }

    protected final void createBackupEngine() {
        backupEngine = new com.ixdaria.obc.core.bset.file.MySqlLogBackupEngine(backupEvent, backupSet, engineOptions, engineSettings, profile, engineStats, engineListener, tempDir);
    }

    protected final void initHandler(boolean isMultiThread) {
        fileHandler = new MySqlLogFileBackup(profile, backupSet, backupContext, backupEvent, backupType, backupEngine, tempDir, spoolErrors);
    }

    protected final BackupFileCollector createTask() {
        return new MySqlLogBackupTask(messages, backupSet, backupEvent, backupJob, true, tempDir, spoolDir);
    }

    public final void interrupt() {
        owner.interrupt();
    }

    protected void logBackupEnd() {
        // do nothing
    }

    protected boolean validateDestination() {
        // Without a log store nothing is collected and validation still passes.
        if (logStore == null) {
            return true;
        }

        // collect the files that failed to be spooled
        ArrayList<SpoolLogEntry> tmp = new ArrayList<SpoolLogEntry>();
        // Reads every entry, from index 0 up to Integer.MAX_VALUE, with the "hide" argument.
        logStore.readEntries(tmp, 0, Integer.MAX_VALUE, "hide");
        SpoolLogEntry entry;
        for (Iterator<SpoolLogEntry> it = tmp.iterator(); it.hasNext();) {
            entry = (SpoolLogEntry) it.next();

            if (entry.message.startsWith("DB_SPOOL_ERROR")) {
                // "DB_SPOOL_ERROR" has 14 characters and the extra 1 skips the separator after it,
                // so "DB_SPOOL_ERROR:/a/b" yields "/a/b".
                String file = entry.message.substring(14 + 1);
                spoolErrors.add(file);
            }
        }
        // Always passes; spool errors are only collected for the handler.
        return true;
    }
}
