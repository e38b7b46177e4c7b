/* Stand-in: the backup manager of a Lotus Notes backup set (see HostApplicationBackup). */
package com.ixdaria.obc.core.action.cloud;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

final class NotesBackupManager extends HostApplicationBackup
{
    NotesBackupManager(com.ixdaria.obc.core.bset.file.Callback callback, BackupSetType backupSet, String jobId, String jobType, BackupSetEvent event, String runId, CloudBackupSetCommand command,
        AbstractDestination destination)
    {
        super("Lotus Notes", backupSet, event);
    }
}
