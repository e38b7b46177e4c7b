/*
 * Adapts the generic FileBackup to Exchange sets: on a DAG-version server, mailbox and public
 * folder database files are forced into the backup when their recorded permission no longer
 * matches the current one. Every other file falls back to the inherited check, and shouldBackup
 * answers false for any file.
 */
package com.alrero.backup;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.MSExchangeBackupManager;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.FileBackup;
import com.ixdaria.obc.core.bset.file.FileBackupCallback;
import com.ixdaria.obc.core.bset.file.FileBackupSettings;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSet;

public final class ExchangeFileBackup extends FileBackup {
    public ExchangeFileBackup(ProjectInfo info, BackupSet bset, FileBackupSettings settings, BackupSetEvent event, String dir, FileBackupCallback callback, String label) {
        super(info, bset, settings, event, dir, true, callback, label);
    }

    public final boolean needsBackup(BackupFile file) {
        // The permission test runs only when both conditions hold; other versions or file types
        // skip straight to the inherited check.
        if (MSExchangeBackupManager.isDAGVersion(backupSet.getApplicationVersion()) && ("MAILBOX_DATABASE_TYPE".equals(file.getExtType()) || "PUBLIC_FOLDER_DATABASE_TYPE".equals(file.getExtType()))) {
            String filePermission = file.getFilePermission();
            // The comparison ignores case.
            if (!filePermission.equalsIgnoreCase(FilePermissions.getCurrent())) {
                return true;
            }
        }

        return super.needsBackup(file);
    }

    public final boolean shouldBackup(BackupFileLocal file) {
        return false;
    }
}
