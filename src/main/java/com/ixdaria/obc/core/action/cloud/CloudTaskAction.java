package com.ixdaria.obc.core.action.cloud;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.io.IOException;

/**
 * A cloud backup task based on SystemBackupTask.
 *
 */
public final
class
CloudTaskAction
extends
SystemBackupTask
{
    /**
     * Constructor for CloudTaskAction.
     * @param aDispatchCmd The BackupDispatchCmd instance to which this task belongs.
     * @param overallProfile The BackupSetType of the backup set.
     * @param aJobName The name of the job.
     * @param jobType The type of job
     * @param anEvent The backup set event.
     * @param aRunID The current run ID of this job.
     * @param jobCommand The job command to which this job belongs.
     * @param target The backup destination.
     * @throws IOException If an I/O error occurs.
     */
    public
    CloudTaskAction
    (
        BackupDispatchCmd aDispatchCmd,
        BackupSetType overallProfile,
        String aJobName,
        String jobType,
        BackupSetEvent anEvent,
        String aRunID,
        CloudBackupCoordinator jobCommand,
        AbstractDestination target
    )
    throws
    IOException
    {
        // All arguments except the dispatch command go to SystemBackupTask; this class adds no
        // behaviour of its own.
        super
        (
            overallProfile,
            aJobName,
            jobType,
            anEvent,
            aRunID,
            jobCommand,
            target
        );
    }
}
