/* Stand-in: the backup manager of a Microsoft Hyper-V backup set (see HostApplicationBackup). */
package com.ixdaria.obc.core.action.cloud;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

final class HyperVBackupManager extends HostApplicationBackup
{
    HyperVBackupManager(com.ixdaria.obc.core.bset.file.Callback callback, BackupSetType backupSet, String jobId, String jobType, BackupSetEvent event, String runId, CloudBackupSetCommand command,
        AbstractDestination destination)
    {
        super("Microsoft Hyper-V", backupSet, event);
    }
}
