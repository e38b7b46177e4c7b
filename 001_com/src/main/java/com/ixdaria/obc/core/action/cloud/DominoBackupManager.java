package com.ixdaria.obc.core.action.cloud;

import com.alrero.backupcmd.LotusDominoBackupSet;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.bset.file.Callback;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

/** The backup of a Lotus Domino set to one destination: the Notes job over the Domino handler's spooling. */
final class DominoBackupManager extends NotesBackupManager
{
    DominoBackupManager(Callback callback, BackupSetType backupSet, String jobId, String jobType, BackupSetEvent event, String runId, CloudBackupSetCommand command,
        AbstractDestination destination) throws Exception
    {
        super((callback instanceof LotusDominoBackupSet ? (LotusDominoBackupSet) callback : new LotusDominoBackupSet()).getHandler(), backupSet, jobId, jobType,
            event, runId, command, destination);
    }
}
