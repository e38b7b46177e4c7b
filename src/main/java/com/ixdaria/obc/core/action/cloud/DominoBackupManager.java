/*
 * Adds only the choice of Domino handler to NotesBackupManager and passes every other argument
 * through unchanged.
 */
package com.ixdaria.obc.core.action.cloud;

import com.alrero.backupcmd.LotusDominoBackupSet;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.bset.file.Callback;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

/** The backup of a Lotus Domino set to one destination: the program's Domino backup command over the set's Domino handler. */
final class DominoBackupManager extends NotesBackupManager
{
    DominoBackupManager(Callback callback, BackupSetType backupSet, String jobId, String jobType, BackupSetEvent event, String runId, CloudBackupSetCommand command,
        AbstractDestination destination) throws Exception
    {
        // A callback that is already a LotusDominoBackupSet supplies its own handler; any other
        // callback, including null, leads to a new LotusDominoBackupSet being built for the set.
        super((callback instanceof LotusDominoBackupSet ? (LotusDominoBackupSet) callback : new LotusDominoBackupSet(backupSet)).getHandler(), true, backupSet, jobId,
            jobType, event, runId, command, destination);
    }
}
