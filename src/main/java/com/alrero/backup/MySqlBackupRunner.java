/*
 * Runs a MySQL backup as two commands in a fixed order: a database command, then a log command.
 * Only the "DATABASE" type is accepted, and null or empty becomes "DATABASE". The database command
 * stores its connection in this runner's connection field. Its spool directory becomes the log
 * command's snapshot directory, so it has to be built first.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.io.File;
import java.io.IOException;

final class MySqlBackupRunner implements com.ixdaria.afc.util.Interruptible {

    /**
     * Package-private so the commands can read the settings and set the connection.
     */
    BackupJobConfig settings;
    private BackupSetEvent event;
    private MySqlDatabaseBackupCmd databaseCmd;
    private MySqlLogBackupCmd logCmd;
    MySqlConnection connection;

    public MySqlBackupRunner(com.ixdaria.obc.core.bset.file.FileAccessor accessor, BackupSet bset, String dest_unused, String backupType, BackupSetEvent sbsevent, String ownerId, BackupJobConfig config, AbstractDestination destination)
            throws IOException
    {
        if (backupType == null || "".equals(backupType)) {
            backupType = "DATABASE";
        }
        else {
            if (!"DATABASE".equals(backupType))
                throw new RuntimeException(new StringBuffer("[BackupMySQLCmd.checkBackupType] Invalid backup type: ").append(backupType).toString());
        }

        settings = config;
        event = sbsevent;
        databaseCmd = new MySqlDatabaseBackupCmd(this, accessor, bset, dest_unused, backupType, sbsevent, ownerId, destination);
        File snapshotDir = databaseCmd.getSpoolDir();
        logCmd = new MySqlLogBackupCmd(this, bset, dest_unused, backupType, sbsevent, ownerId, snapshotDir, destination);
    }

    /**
     * Interrupting only fires the interrupted-by-user event; both commands route their interrupt
     * here.
     */
    public final void interrupt() {
        event.fireInterruptedByUserEvent("");
    }

    public final void run() {
        // The log step runs after the database step; an exception thrown by the database run stops
        // the log step from running.
        databaseCmd.run();
        logCmd.run();
    }

}
