/*
 * Builds a backup file database over a remote BDB for a backup set, taking the project info from
 * the set itself and passing true as the base class's fifth argument.
 */
package com.ixdaria.alrero;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.obx.core.backup.file.BackupFileDB;
import com.ixdaria.afc.bfs.BackupFileFilter;
import com.ixdaria.obx.core.backup.file.RemoteBDB;

public class RemoteBdbBackup extends BackupFileDB {
    public RemoteBdbBackup(BackupSet backupSet, RemoteBDB bdb, BackupSetEvent listener, BackupFileFilter filter, String bdbTempPath) {
        super(backupSet.getProjectInfo(), backupSet, bdb, listener, true, filter, bdbTempPath);
    }
}
