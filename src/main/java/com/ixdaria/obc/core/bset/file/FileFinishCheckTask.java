package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.util.QueuedTask;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.alrero.backupcmd.JobState;

/**
 * <BR> FileFinishCheckTask.java. <BR> A CloudBackupRequestTask indicating completion of a
 * Backup Task.
 *
 */

public final
class
FileFinishCheckTask
extends
CloudBackupRequestTask
{
    //~ Constructors -------------------------------------------------------------------------------

    /**
     * FileFinishCheckTask( RequestGenerator, BackupFileLocal, JobState ) <BR> Creates a
     * FileFinishCheckTask.
     *
     * @param context The RequestGenerator to which this request belongs.
     * @param backupFile The BackupFile to be backed-up.
     * @param jobState The job state.
     */
    public
    FileFinishCheckTask
    (
        RequestGenerator context,
        BackupFileLocal backupFile,
        JobState jobState
    )
    {
        // Passes the job state to the superclass; the third argument is null, as in
        // FileFinishTask.
        super
       (
           context,
           backupFile,
           null,
           jobState
       );
    }

    //~ Methods ------------------------------------------------------------------------------------

    /**
     * shouldSkip( QueuedTask ) <BR> Returns true if the given Request is one to be
     * skipped upon the occurrence of this Request, using the same path check as
     * FileFinishTask.
     *
     * @param rq The request subject to the test.
     * @return Whether the given rq is to be skipped.
     */
    public final
    boolean
    shouldSkip
    (
        QueuedTask rq
    )
    {
        // Shares FileFinishTask's rule: requests whose path is this file's full path or lies under
        // it are skipped.
        return FileFinishTask
        .checkPath
        (
            this,
            rq
        );
    }

    /**
     * run() <BR> Runs this BackupTask. This BackupTask simply logs the completion of the backup.
     */
    public final
    void
    run( )
    {
        String msg = new
        StringBuffer
        (
            "[FIN] \""
        )
          .append
        (
            backupFile.getDisplayName( )
        )
          .append
        (
            "\""
        )
        .toString
        (
        );

        eventSink.fireLogHideInfoEvent
        (
            msg
        );

        eventSink.fireLogServerInfoEvent
        (
            msg
        );
    }
}
