/*
 * Hands one destination's MAPI backup to MapiExchangeBackupCmd. The command gets the job config
 * shared through NotesBackupManager.getJobConfig, so every destination of a job uses one config.
 * Exceptions from the command are logged and not rethrown.
 */
package com.ixdaria.obc.core.action.cloud;

import com.alrero.backup.MapiExchangeBackupCmd;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

/**
 * The backup of an Exchange mail (MAPI) set to one destination: after the job's checks it runs the
 * program's MAPI backup command for the destination (MapiExchangeBackupCmd) on the manager of the
 * host's message store that the set's handler created. The destinations of one job share the
 * command's job state.
 */
final class MapiBackupManager extends CloudDestinationBackup
{
    private final MAPIExMessageBackupManager manager;

    MapiBackupManager(MAPIExMessageBackupManager manager, BackupSetType backupSet, String jobId, String jobType, BackupSetEvent event, String runId,
        CloudBackupSetCommand command, AbstractDestination destination) throws Exception
    {
        super(backupSet, jobId, jobType, event, runId, command, destination);
        this.manager = manager;
    }

    /** The MAPI command opens the destination's index itself. */
    protected void fetchRemoteFileList()
    {
    }

    protected void uploadBackupFiles()
    {
        // Nothing is uploaded for this destination when isRunning is true.
        if (isRunning())
            return;
        try
        {
            // The manager given at construction is passed last, and the command runs on the
            // calling thread.
            new MapiExchangeBackupCmd(backupSet, "", backupEvent, jobName, NotesBackupManager.getJobConfig(job, jobName), destination, manager).run();
        }
        catch (Exception e)
        {
            // Only the message is logged; the exception does not propagate, so the run goes on.
            backupEvent.fireLogErrorEvent(e.getMessage());
        }
    }
}
