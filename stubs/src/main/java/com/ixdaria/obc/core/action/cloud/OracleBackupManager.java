/* Stand-in: the backup manager of a Oracle Database backup set (see HostApplicationBackup). */
package com.ixdaria.obc.core.action.cloud;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

final class OracleBackupManager extends HostApplicationBackup
{
    OracleBackupManager(BackupSetType backupSet, String jobId, String jobType, BackupSetEvent event, String runId, CloudBackupSetCommand command,
        AbstractDestination destination)
    {
        super("Oracle Database", backupSet, event);
    }
}
