/* Stand-in: the backup manager of a Lotus Domino backup set (see HostApplicationBackup). */
package com.ixdaria.obc.core.action.cloud;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

final class DominoBackupManager extends HostApplicationBackup
{
    DominoBackupManager(com.ixdaria.obc.core.bset.file.Callback callback, BackupSetType backupSet, String jobId, String jobType, BackupSetEvent event, String runId, CloudBackupSetCommand command,
        AbstractDestination destination)
    {
        super("Lotus Domino", backupSet, event);
    }
}
