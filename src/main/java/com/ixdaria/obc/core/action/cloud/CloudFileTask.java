package com.ixdaria.obc.core.action.cloud;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.bset.file.CloudFileBackupBase;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.alrero.backupcmd.FileBackupWriter;

import java.io.File;
import java.io.IOException;

/**
 * CloudFileTask implements the Job task for cloud backup
 *
 */
public final
class
CloudFileTask
extends
EventDrivenBackupTask
{
    //~ Instance fields ----------------------------------------------------------------------------

    private final BackupDispatchCmd parentTask;

    //~ Constructors -------------------------------------------------------------------------------

    /**
     * Constructor(BackupDispatchCmd, BackupSetType, String, String, BackupSetEvent,
     * String, CloudBackupCoordinator, File, AbstractDestination)
     *
     * @param aDispatchCmd The BackupDispatchCmd instance to which this task belongs.
     * @param backupSet The BackupSetType of the backup set.
     * @param aJobName The name of the backup job.
     * @param jobType The type of job
     * @param anEvent The backup set event.
     * @param aRunID The current run ID of this job.
     * @param jobCommand The job command providing the job context.
     * @param workingDir The working directory.
     * @param target The backup destination.
     * @throws IOException If an I/O error occurs.
     */
    public
    CloudFileTask
    (
        BackupDispatchCmd aDispatchCmd,
        BackupSetType backupSet,
        String aJobName,
        String jobType,
        BackupSetEvent anEvent,
        String aRunID,
        CloudBackupCoordinator jobCommand,
        File workingDir,
        AbstractDestination target
    )
    throws
    IOException
    {
        // The superclass receives the coordinator's jobContext rather than the coordinator itself,
        // so jobCommand must not be null.
        super
        (
            backupSet,
            aJobName,
            jobType,
            anEvent,
            aRunID,
            jobCommand.jobContext,
            target,
            workingDir
        );

        // Kept only so that interruptions can be forwarded to the owning dispatch command.
        parentTask = aDispatchCmd;
    }

    //~ Methods ------------------------------------------------------------------------------------

    /**
     * fireInterrupted()
     * <BR>
     * Forwards an interruption of this instance to the parent task.
     */
    public final
    void
    fireInterrupted( )
    {
        // Interrupting this task interrupts the owning dispatch command.
        parentTask.interrupt( );
    }

    protected final
    void
    createRequestGenerator( )
    {
        requestGenerator =
          new CloudFileBackupBase
        (
            backupEvent,
            backupSet,
            jobName,
            fileQueue,
            core,
            backupType,
            cloudSettings,
            workingDir
        );
    }

    /**
     * Passes requestGenerator to the writer, so createRequestGenerator must run before this;
     * otherwise the writer receives null.
     */
    protected final
    void
    createBackupWriter( boolean overwrite )
    {
        fileBackup =
          new FileBackupWriter
        (
            core,
            backupSet,
            remoteFileListing,
            backupEvent,
            requestGenerator,
            workingDir
        );
    }

    /**
     * This task has no profile completion step.
     */
    protected final
    void
    completeProfile( )
    {
    }
}
