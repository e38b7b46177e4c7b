package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.util.QueuedTask;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupFileLocal;

import java.io.File;

/**
 * <BR> FileFinishTask.java. <BR> A AbstractBackupRequestTask indicating completion of a Backup Task.
 *
 */
public final
class
FileFinishTask
extends
AbstractBackupRequestTask
{
    //~ Static initializers ------------------------------------------------------------------------

    static
    {
        // Runs once when the class is first initialized, only for its side effect; the result is
        // discarded.
        ProjectInfo.getResources( );
    }

    //~ Constructors -------------------------------------------------------------------------------

    protected
    FileFinishTask
    (
        RequestGenerator context,
        BackupFileLocal backupFile
    )
    {
        super
        (
            context,
            backupFile,
            null,
            null
        );
    }

    //~ Methods ------------------------------------------------------------------------------------

    /**
     * shouldSkip(QueuedTask) <BR> Returns true if the given Request is one to be
     * skipped upon the occurrence of this Request.
     */
    public final
    boolean
    shouldSkip
    (
        QueuedTask rq
    )
    {
        // A pending request is skipped when its path is this file's full path or lies under it.
        return matchesPath
        (
            this,
            rq
        );
    }

    /**
     * checkPath(AbstractBackupRequestTask, QueuedTask) <BR> Returns whether the path of the given
     * request is the full path of the given task or lies under it.
     */
    static
    boolean
    checkPath
    (
        AbstractBackupRequestTask fftrq,
        QueuedTask abrq
    )
    {
        // Package-level entry point so FileFinishCheckTask applies the same skip rule.
        return matchesPath( fftrq, abrq );
    }

    /**
     * Whether topath is frompath or a path inside it; a sibling whose name merely begins with
     * frompath (a/b.txt for a/b) is not.
     */
    private static
    boolean
    isSameOrUnder
    (
        String topath,
        String frompath
    )
    {
        if ( !topath.startsWith( frompath ) )
        {
            return false;
        }
        if ( topath.length( ) == frompath.length( ) || frompath.endsWith( "/" ) || frompath.endsWith( File.separator ) )
        {
            return true;
        }
        char next = topath.charAt( frompath.length( ) );
        return next == '/' || next == File.separatorChar;
    }

    private static
    boolean
    matchesPath
    (
        AbstractBackupRequestTask fftrq,
        QueuedTask abrq
    )
    {
        BackupFileLocal frombfl, tobfl;
        String frompath, topath;

        frombfl = fftrq.getBackupFile( );

        // Only the request types listed below can match. Any other QueuedTask returns false.
        if ( ( abrq instanceof CopyFileTask ) || ( abrq instanceof CopyLocalTask ) )
        {
            frompath = frombfl.getFullPath( );

            AbstractBackupRequestTask cprq = ( AbstractBackupRequestTask ) abrq;

            tobfl = cprq.getBackupFile( );

            topath = tobfl.getFullPath( );

            if ( isSameOrUnder( topath, frompath ) )
            {
                // frompath is the parent of topath
                return true;
            }
        }
        else if ( abrq instanceof DeleteFileTask || abrq instanceof DeleteLocalTask )
        {
            frompath = frombfl.getFullPath( );

            AbstractBackupRequestTask dfrq = ( AbstractBackupRequestTask ) abrq;

            tobfl = dfrq.getBackupFile( );

            topath = tobfl.getFullPath( );

            if ( isSameOrUnder( topath, frompath ) )
            {
                // frompath is the parent of topath
                return true;
            }
        }
        else if ( abrq instanceof MoveFileTask || abrq instanceof LocalMoveTask )
        {
            frompath = frombfl.getFullPath( );

            AbstractBackupRequestTask mfrq = ( AbstractBackupRequestTask ) abrq;

            tobfl = mfrq.getBackupFile( );

            // For move requests, the target's file path is compared, not its full path as in the
            // other branches.
            topath = tobfl.getFilePath( );

            if ( isSameOrUnder( topath, frompath ) )
            {
                return true;
            }
        }
        else if ( abrq instanceof NewFileBackupTask || abrq instanceof SeedBackupTask )
        {
            frompath = frombfl.getFullPath( );

            AbstractBackupRequestTask nfrq = ( AbstractBackupRequestTask ) abrq;

            tobfl = nfrq.getBackupFile( );

            topath = tobfl.getFullPath( );

            if ( isSameOrUnder( topath, frompath ) )
            {
                return true;
            }
        }
        else if ( abrq instanceof UpdateFileTask || abrq instanceof CloudUpdateFileTask )
        {
            frompath = frombfl.getFullPath( );

            AbstractBackupRequestTask ufrq = ( AbstractBackupRequestTask ) abrq;

            tobfl = ufrq.getBackupFile( );

            topath = tobfl.getFullPath( );

            if ( isSameOrUnder( topath, frompath ) )
            {
                return true;
            }
        }
        else if ( abrq instanceof UpdatePermissionTask || abrq instanceof UpdatePermissionTask2 )
        {
            frompath = frombfl.getFullPath( );

            AbstractBackupRequestTask ufrq = ( AbstractBackupRequestTask ) abrq;

            tobfl = ufrq.getBackupFile( );

            topath = tobfl.getFullPath( );

            if ( isSameOrUnder( topath, frompath ) )
            {
                return true;
            }
        }
        else if ( abrq instanceof DeltaFileTask )
        {
            frompath = frombfl.getFullPath( );

            AbstractBackupRequestTask gdfrq = ( AbstractBackupRequestTask ) abrq;

            tobfl = gdfrq.getBackupFile( );

            topath = tobfl.getFullPath( );

            if ( isSameOrUnder( topath, frompath ) )
            {
                return true;
            }
        }

        return false;
    }

    /**
     * cancel() <BR> Cancels this BackupRequest.
     */
    public final
    void
    cancel( )
    {
    }

    /**
     * getFullPath2() <BR> Returns the full path of the backup file.
     */
    public final
    String
    getFullPath2( )
    {
        return backupFile.getFullPath( );
    }

    /**
     * run() <BR> Runs this BackupTask.
     */
    public final
    void
    run( )
    {
        // For example, a display name of docs/a.txt gives [FIN] "docs/a.txt".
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

        // The same line goes to both the hidden log and the server log.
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
