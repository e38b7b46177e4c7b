/*
 * Uploads one new item to cloud storage through CloudBackupRequestTask. Links and directories go
 * through backupFileSystemObject. Files and mail are either uploaded as a checksum only or sent
 * with backupFile, then the local checksum file is stored as a separate "C" entry and deleted.
 * shouldSkip reuses NewFileBackupTask's clash rule. reportError is the overridable hook for
 * missing-file errors in sets that are neither file nor mail, and SeedBackupRemoteTask overrides
 * it.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.bfs.cloud.CloudInfo;
import com.ixdaria.afc.cloud.CloudAbortException;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.UploadLogEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.util.LocationUtil;
import com.ixdaria.afc.util.NameDecoder;
import com.ixdaria.afc.util.QueuedTask;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.alrero.backupcmd.JobState;
import com.alrero.backupcmd.ResourceSource;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * <b>Purpose:</b> Seed backup task for new items<br/>
 */
public class SeedBackupTask extends CloudBackupRequestTask
{
    /**
     * <b>Purpose:</b> Constructor for SeedBackupTask <br/>
     *
     * @param parent
     *     the parent request generator
     * @param bfl
     *     backup file local
     * @param cloudManager
     *     the cloud manager
     * @param mapiExManager
     *     the MAPI message backup manager
     * @param jobState
     *     the job state
     * @param resourceSource
     *     the resource source
     */
    public SeedBackupTask( RequestGenerator parent, BackupFileLocal bfl, CloudInfo cloudManager,
                           MAPIExMessageBackupManager mapiExManager, JobState jobState, ResourceSource resourceSource )
    {
        super( parent, bfl, cloudManager, mapiExManager, jobState, resourceSource );
    }

    /**
     * Sends the local message to the local error log and the server message through logError.
     */
    protected void reportError( Object localMessage, Object serverMessage )
    {
        eventSink.fireLogLocalErrorEvent( String.valueOf( localMessage ) );
        super.logError( serverMessage );
    }

    /**
     * Shares the clash rule with NewFileBackupTask, so new and seed tasks skip each other the same
     * way.
     */
    public final boolean shouldSkip( QueuedTask other )
    {
        return NewFileBackupTask.matchesTask( this, other );
    }

    // Implements java.lang.Runnable

    public void run()
    {
        // A stopped task returns before any work or stats.
        if ( stopped )
        {
            return;
        }

        String fileName = getDisplayPath( backupFile );
        try
        {
            BackupSetType backupSet = this.backupSet;
            BackupSetEvent eventSink = this.eventSink;
            // Runs before any upload; a failure here is handled by the catch blocks below.
            hasBackupPrivilege();

            String operation = resources.getMessage( "NEW" );

            // Links are tested before directories, so a link to a directory is logged as a link.
            if ( backupFile.isFileSystemObject() )
            {
                String typ = resources.getMessage( "BS_GENERAL_MSG", operation, resources.getMessage( "LINK" ) );
                String message = "[" + typ + "]";
                UploadLogEvent logInfoEvent = new UploadLogEvent( "new", message, fileName, "", 0 );

                if ( com.ixdaria.obc.core.DebugLog.debugEnabled )
                {
                    com.ixdaria.obc.core.DebugLog.logDebug( "BackupToLocal", "seedBackupLink" );
                }
                backupFileSystemObject( logInfoEvent, message );
                // The upload log event fires only after backupFileSystemObject returns without
                // throwing.
                eventSink.fireLogUploadEvent( logInfoEvent );
            }
            else if ( backupFile.isDir() )
            {
                String typ = resources.getMessage( "BS_GENERAL_MSG", operation, resources.getMessage( "DIRECTORY" ) );
                String message = "[" + typ + "]";

                UploadLogEvent logInfoEvent = new UploadLogEvent( "new", message, fileName, "", 0 );

                if ( com.ixdaria.obc.core.DebugLog.debugEnabled )
                {
                    com.ixdaria.obc.core.DebugLog.logDebug( "BackupToLocal", "seedBackupDir" );
                }
                backupFileSystemObject( logInfoEvent, message );
                eventSink.fireLogUploadEvent( logInfoEvent );
            }
            else
            {
                UploadLogEvent logInfoEvent;

                if ( "Microsoft Exchange Mail (MAPI)".equals( backupSet.getType() ) )
                {
                    com.ixdaria.obc.core.DebugLog.logDebug( "BackupToLocal", "seedBackupMAPIMail" );

                    String typ = resources.getMessage( "BS_GENERAL_MSG", operation, resources.getMessage( "MAIL" ) );
                    String message = "[" + typ + "]";
                    logInfoEvent = new UploadLogEvent( "new", message, fileName, "", 0 );
                }
                else
                {
                    String typ = resources.getMessage( "BS_GENERAL_MSG", operation, resources.getMessage( "FILE" ) );
                    String message = "[" + typ + "]";
                    logInfoEvent = new UploadLogEvent( "new", message, fileName, "", 0 );

                    if ( com.ixdaria.obc.core.DebugLog.debugEnabled )
                    {
                        com.ixdaria.obc.core.DebugLog.logDebugFiltered( "BackupToLocal", "doNewFiles backupFile", backupFile.getFile().getAbsolutePath() );
                    }
                }

                // Set before either upload path below.
                backupFile.setBlockSeq( Integer.MAX_VALUE );

                File chksumFile = backupFile.getLocalChecksumFile();
                String ranges = backupFile.getRanges();
                // On the checksum-only path the stats and the log event are produced here; the
                // full path hands the log event to backupFile instead.
                if ( backupFile.isUploadCheckSumOnly() )
                {
                    uploadChecksumFile( backupFile.getFilePath(), backupFile.getFullPath(), backupFile.getFileSize(), backupFile.getExMailId(), chksumFile, "new", fileName, false, ranges );
                    uploadStats.addFile( backupFile, false, chksumFile.length() );
                    eventSink.fireLogUploadEvent( logInfoEvent );
                }

                else
                {
                    // Refresh the file sizes from the location util
                    if ( LocationUtil.supported && "FILE".equals( backupSet.getType() ) )
                    {
                        ProjectInfo pi = obcContext;
                        LocationUtil locUtil;
                        if ( ( locUtil = pi.getLocationUtil() ) != null )
                        {

                            long dataSize = locUtil.getDataSize( fileName );
                            long resrcSize = locUtil.getResourceSize( fileName );
                            backupFile.setActualOrgFileSize( Long.toString( dataSize ) );
                            backupFile.setFileSize( dataSize + resrcSize );
                        }
                    }

                    boolean filenameIsEncrypted = BackupFileLocal.isEFSFile( backupFile.getFileSystemObjectType() );
                    if ( "VMware Virtualization".equals( backupSet.getType() ) )
                    {
                        filenameIsEncrypted = backupFile.isLocalFile();
                    }

                    backupFile( chksumFile, logInfoEvent, filenameIsEncrypted );
                }

                // Upload the checksum file, if any
                if ( chksumFile == null )
                {
                    // Without a checksum file there is no checksum entry to write and nothing to
                    // delete.
                    return;
                }

                try
                {
                    String checksumOperation = resources.getMessage( "CHECKSUM" );
                    String message = "[" + checksumOperation + "]";
                    logInfoEvent = new UploadLogEvent( "new", message, fileName, "", 0 );
                    // The checksum is stored under the item's full path with type "C" and the
                    // item's full-backup job.
                    backupFileEntry( backupFile.getFullPath(), chksumFile, "C", logInfoEvent, "new", backupFile.getFullBackupJob() );

                    if ( cloudManager.skipsChecksumEntry() )
                    {
                        // Returning here still runs the finally block, so the checksum file is
                        // deleted.
                        return;
                    }

                    // After the entry is written, backupFile is changed in place to describe the
                    // checksum: its length and type "C".
                    backupFile.setActualOrgFileSize( Long.toString( chksumFile.length() ) );
                    backupFile.setType( "C" );
                }
                finally
                {
                    // The temporary checksum file is deleted whether the checksum entry succeeds
                    // or fails.
                    NameDecoder.delete( chksumFile );
                }
            }
        }
        catch ( CloudAbortException bae )
        {

            // A cloud abort is reported as a storage quota interruption, followed by a quota event
            // with a fixed reply string.
            String strQuotaExceeded = resources.getMessage( "CLOUD_STORAGE_QUOTA_EXCEEDED" );
            eventSink.fireInterruptedByQuotaEvent( strQuotaExceeded );
            eventSink.fireQuotaExceededEvent( "<Reply><QUOTA_EXCEEDED/></Reply>" );
        }
        catch ( TaskCancelledExpt re )
        {
            // do nothing
        }
        catch ( FileNotFoundException fnfex )
        {
            // The item is counted as not uploaded before the message is chosen.
            uploadStats.addFile( backupFile, false );

            BackupSetType backupSet = this.backupSet;
            // If backupSet is files/folders then fire event log info only
            if ( "FILE".equals( backupSet.getType() ) )
            {
                String message = resources.getMessage( "BS_FILE_REMOVED_AFTER_BACKUP_STARTED", fileName );
                eventSink.fireLogInfoEvent( message );
                eventSink.fireLogServerInfoEvent( message );
            }
            // If backupSet is mail then fire event log info only
            else if ( "Microsoft Exchange Mail (MAPI)".equals( backupSet.getType() ) )
            {
                String message = resources.getMessage( "BS_FILE_REMOVED_AFTER_BACKUP_STARTED", fileName );
                eventSink.fireLogInfoEvent( message );
                eventSink.fireLogServerInfoEvent( message );
            }
            // For others, report an error
            else
            {
                String errorMessage = ExceptionUtil.getMessage( fnfex );
                errorMessage = resources.getMessage( "BS_EXTRA_LOCAL_PROCESS_NEW_FILE_ERROR", fileName, errorMessage );
                // The same text goes to the local log and, wrapped in an ErrorLogEvent, to the
                // server log.
                reportError( errorMessage, new com.ixdaria.afc.event.ErrorLogEvent( "new", errorMessage ) );
            }
        }
        catch ( Throwable const_t )
        {
            // Catches everything else, including Errors, and marks the item as not uploaded.
            uploadStats.addFile( backupFile, false );

            String errorMessage = ExceptionUtil.getMessage( const_t );
            String message = resources.getMessage( "BS_EXTRA_LOCAL_PROCESS_NEW_FILE_ERROR", fileName, errorMessage );
            BackupSetType backupSet = this.backupSet;
            if ( "Microsoft Exchange Mail (MAPI)".equals( backupSet.getType() ) )
            {
                // Mail sets replace the generic message with a mail-specific one that has the same
                // arguments.
                message = resources.getMessage( "BS_PROCESS_NEW_MAIL_ERROR", fileName, errorMessage );
            }
            logError( message );
        }
    }

}
