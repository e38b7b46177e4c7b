/*
 * Database step of the MySQL runner: it takes the accessor as the runner's MySqlConnection,
 * initializes it on the spool directory and calls backup on it unless interrupted.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.io.IOException;

public final class MySqlDatabaseBackupCmd extends MySqlDatabaseBackupBase {

    private final MySqlBackupRunner owner;

    public MySqlDatabaseBackupCmd(MySqlBackupRunner runner, com.ixdaria.obc.core.bset.file.FileAccessor fileAcc, BackupSet bset, String dest_unused, String backupType, BackupSetEvent event, String ownerId, AbstractDestination destination)
            throws IOException
    {
        super(bset, dest_unused, backupType, event, ownerId, runner.settings, destination);
        owner = runner;
        // An accessor that is not a MySqlConnection fails here with a ClassCastException.
        owner.connection = (MySqlConnection) fileAcc;
        owner.connection.init(spoolDir.getAbsolutePath(), backupJob, event);
    }

    protected final void backupDatabase() {
        if (isInterrupted()) {
            return;
        }

        try {
            // Backup errors are logged to both error logs rather than thrown, so the runner still
            // goes on to the log step.
            owner.connection.backup();
        }
        catch (Exception e) {
            backupEvent.fireLogErrorEvent(e.getMessage());
            backupEvent.fireLogLocalErrorEvent(e.getMessage());
        }
    }

    public final void interrupt() {
        // The interrupt goes to the runner, which fires the user interrupt event.
        owner.interrupt();
    }
}
