package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.util.QueuedTask;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.UploadType;
import com.alrero.backupcmd.DeltaSource;

/**
 * Backup request task that generates a delta file for a backup file.
 *
 */
public final
class
DeltaFileTask
extends
AbstractBackupRequestTask
{
    //~ Instance fields ----------------------------------------------------------------------------

    private DeltaSource deltaSource;

    //~ Constructors -------------------------------------------------------------------------------

    /**
     * DeltaFileTask(RequestGenerator,BackupFileLocal,DeltaSource) <BR> Constructs a
     * DeltaFileTask.
     */
    protected
    DeltaFileTask
    (
        RequestGenerator context,
        BackupFileLocal backupFile,
        DeltaSource deltaSource
    )
    {
        super
        (
            context,
            backupFile,
            null,
            null
        );

        this.deltaSource = deltaSource;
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
        // A delta request never causes other requests to be skipped.
        return false;
    }

    /**
     * cancel() <BR> Cancels this BackupRequest.
     */
    public final
    void
    cancel( )
    {
        deltaSource.abort( "" );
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

    public final
    void
    run( )
    {
        boolean success = false;

        try
        {
            backupFile.setUploadType( UploadType.DELTA );

            // Read before createDeltaFile, so both the original size and the size after delta
            // creation can be recorded.
            long fileSize = backupFile.getFileSize( );

            // When this returns false, no size change is recorded, but the file is still
            // registered.
            boolean reconcile = taskParams.createDeltaFile( backupFile );

            if ( reconcile )
            {
                uploadStats
                .recordFileSize
                (
                    backupFile,
                    false,
                    fileSize,
                    backupFile.getFileSize( )
                );
            }

            // The key must be a BackupFileChangeKey. A different key type ends in the generic
            // catch below.
            BackupFileChangeTable$BackupFileChangeKey fck = ( BackupFileChangeTable$BackupFileChangeKey ) backupFile.getKey( );

            taskParams.registerFile( backupFile, fck.getDirIdx( ) );

            success = true;
        }
        catch ( FileBackupException fbe )
        {
            String msg = resources.getMessage
            (
                "BACKUP_FILE_ERROR",
                backupFile.getFilePath( ),
                backupFile.getFullPath( ),
                backupFile.getType( )
            );

            // File backup errors go to both the local and the server error logs. Other exceptions
            // go only to the local log.
            eventSink.fireLogErrorEvent( msg );
            eventSink.fireLogServerErrorEvent( msg );

            return;
        }
        catch ( Exception e )
        {
            String msg = new StringBuffer( "[GenerateDeltaFileTask.run][" )
              .append( Thread.currentThread( ).getName( ) )
              .append( "] Unknown error " )
              .append( e.getMessage( ) )
              .toString( );

            eventSink.fireLogErrorEvent( msg );

            return;
        }
        finally
        {
            // Any failure is counted as not done, including an Error that escapes both catch
            // blocks. The success path records no result here.
            if ( !success )
            {
                // ~ The task did not complete, so record the file as not done.
                uploadStats.recordFileResult( backupFile, false );
            }
        }
    }
}
