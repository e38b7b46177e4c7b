/*
 * Uploads one new item (a link, a directory, a plain file or a mail message) described by a
 * BackupFileLocal, and decides which other queued tasks it clashes with. run copies the item's
 * metadata into locals, picks a log label, a type letter and a process key by item kind, then
 * either uploads only a checksum or sends the whole item, and finally sends and deletes the local
 * checksum file. isRelatedTo holds the clash rule; matchesTask exposes it so SeedBackupTask and
 * its subclasses apply the same rule. Failures are sorted by exception type into info logs, quota
 * events, silence for cancellation, or error logs.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.FileLogEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.util.NameDecoder;
import com.ixdaria.afc.util.QueuedTask;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.alrero.backupcmd.JobState;
import com.alrero.backupcmd.ResourceSource;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * <b>Functionality:</b> Backup task for new items <br/>
 *
 */
public final class NewFileBackupTask extends AbstractBackupRequestTask
{
    /**
     * <b>Purpose:</b> Constructor for NewFileBackupTask <br/>
     *
     * @param parent
     *     the parent request generator
     * @param bfl
     *     backup file local
     * @param jobState
     *     the job state
     * @param item
     *     not used
     * @param mapiExManager
     *     the MAPI message backup manager
     * @param resourceSource
     *     the resource source
     */

    public NewFileBackupTask( RequestGenerator parent, BackupFileLocal bfl, JobState jobState, BackupSetFile item,
                              MAPIExMessageBackupManager mapiExManager, ResourceSource resourceSource ) throws FileExpt
    {
        // The transport is built from the parent generator inside the super call, and null is
        // passed where the item would go.
        super( parent, bfl, createTransport( parent, parent.getFirstCachedClass() ), jobState, null, mapiExManager, resourceSource );
    }

    /**
     * Returns true when the queued task o clashes with this one under isRelatedTo.
     */
    public final boolean shouldSkip( QueuedTask o )
    {
        return isRelatedTo( this, o );
    }

    /**
     * Two clash rules. Example: this item is "/a/b/c.txt" and o is a new or seed task for
     * directory "/a/b"; "/a/b/c.txt".startsWith("/a/b") holds, so the result is true.
     */
    private static boolean isRelatedTo( AbstractBackupRequestTask uploadRequest, QueuedTask o )
    {
        BackupFileLocal backupFile = uploadRequest.getBackupFile();

        // NewFileTask and SeedBackupRemoteTask extend SeedBackupTask, so this branch covers them
        // as well.
        if ( o instanceof NewFileBackupTask || o instanceof SeedBackupTask )
        {
            AbstractBackupRequestTask fr = ( AbstractBackupRequestTask ) o;
            String pathName = backupFile.getFullPath();
            String fr_pathName = fr.backupFile.getFullPath();

            // The test is a plain string prefix, and it also holds when both paths are equal.
            if ( fr.backupFile.isDir() &&
                pathName.startsWith( fr_pathName ) )
            {
                // If this file is in the directory that has just been copied
                return true;
            }
        }
        else if ( ( o instanceof DeleteFileTask ||
            o instanceof DeleteLocalTask ) &&
            ( backupFile.isFileSystemObject() ||
                backupFile.isFileSystemObjectToDir() ) )
        {
            // A delete only clashes when this item is a file-system object (or one pointing to a
            // directory) and the two full paths are exactly equal.
            AbstractBackupRequestTask fr = ( AbstractBackupRequestTask ) o;
            String thisPathName = backupFile.getFullPath();
            String fr_pathName = fr.backupFile.getFullPath();

            if ( thisPathName.equals( fr_pathName ) )
            {
                return true;
            }
        }

        // Every other task type, and any path that does not match, falls through to here.
        return false;

    }

    // Implements java.lang.Runnable

    public final void run()
    {
        // A stopped task does nothing at all; no stats or log events are produced.
        if ( stopped )
        {
            return;
        }

        String pathName = backupFile.getFullPath();
        String drivePermission = backupFile.getFilePermission();
        String filePath = backupFile.getFilePath();
        String messageID = backupFile.getExMailId();
        String messageFrom = backupFile.getExMailFrom();
        String messageTo = backupFile.getExMailTo();
        String messageReceiveDate = backupFile.getExMailRecievedDate();
        String messageSentDate = backupFile.getExMailSentDate();
        String messageSubject = backupFile.getExMailSubject();
        // No folder data is sent for new items, so this stays empty.
        String folderVecStr = "";

        String ext = backupFile.getExtType();
        byte fileSystemObjectType = backupFile.getFileSystemObjectType();
        String fileSystemObjectTargetPath = backupFile.getFileSystemObjectTargetPath();
        String fileSystemObjectTargetCanonicalPath = backupFile.getFileSystemObjectTargetCanonicalPath();
        byte fileSystemObjectTargetType = backupFile.getFileSystemObjectTargetType();
        File checksumFile = backupFile.getLocalChecksumFile();

        // Plain files keep key 0. Each error path uses processKey + 1, so a directory (10) reports
        // its error under the key for 11.
        int processKey = 0;
        String operation = resources.getMessage( "NEW" );
        String type = "F";

        String originalPathName = getDisplayPath( backupFile );
        String displayName = backupFile.getDisplayName();
        String ranges = backupFile.getRanges();
        try
        {
            String strType;
            BackupSetType backupSet = this.backupSet;
            BackupSetEvent eventSink = this.eventSink;
            // Runs before any upload, so anything it throws lands in the catch blocks below and no
            // data is sent.
            hasBackupPrivilege();

            // The link test comes first, so a link to a directory is sent as "L" with key 18 and
            // not as a directory.
            if ( BackupFileLocal.isFileSystemObject( fileSystemObjectType ) )
            {
                strType = resources.getMessage( "BS_GENERAL_MSG", operation, resources.getMessage( "LINK" ) );
                processKey = 18;
                type = "L";
            }
            else if ( backupFile.isDir() )
            {
                strType = resources.getMessage( "BS_GENERAL_MSG", operation, resources.getMessage( "DIRECTORY" ) );
                processKey = 10;
                type = "T";
            }
            // Backup mail
            else if ( "Microsoft Exchange Mail (MAPI)".equals( backupSet.getType() ) )
            {
                // Mail keeps the type letter "F" and only changes the label and the process key.
                strType = resources.getMessage( "BS_GENERAL_MSG", operation, resources.getMessage( "MAIL" ) );
                processKey = 24;
            }
            // Backup file
            else
            {
                strType = resources.getMessage( "BS_GENERAL_MSG", operation, resources.getMessage( "FILE" ) );
            }

            // The EFS flag comes from the object type, but VMware sets replace it with whether the
            // file is local.
            boolean filenameIsEncrypted = BackupFileLocal.isEFSFile( backupFile.getFileSystemObjectType() );
            if ( "VMware Virtualization".equals( backupSet.getType() ) )
            {
                filenameIsEncrypted = backupFile.isLocalFile();
            }

            // Log event
            FileLogEvent event = new FileLogEvent( "new", "[" + strType + "]", originalPathName, "" );
            long fileSize = backupFile.getFileSize();
            // Both values must be decimal strings. A null or non-numeric value throws here, before
            // anything is sent, and the Throwable handler logs it under the key chosen above.
            long actualOrgFileSize = Long.parseLong( backupFile.getActualOrgFileSize() );
            long lastModified = Long.parseLong( backupFile.getLastModified() );

            String processMessageKey = getProcessMessageKey( processKey );
            try
            {
                // Checksum-only uploads record stats here, using the checksum file's length as the
                // size.
                if ( backupFile.isUploadCheckSumOnly() )
                {
                    uploadChecksumFile( filePath, pathName, fileSize, messageID, checksumFile, "new", originalPathName, false, ranges );
                    uploadStats.addFile( backupFile, false, checksumFile.length() );
                }
                else
                {
                    // A non-null checksum file is signalled to sendFile by the boolean, and the
                    // same file is passed with it.
                    sendFile( filePath, pathName, processMessageKey, checksumFile != null, checksumFile, type, fileSize, lastModified, messageID, messageFrom, messageTo, messageReceiveDate, messageSentDate, messageSubject, folderVecStr, drivePermission, ext, actualOrgFileSize, fileSystemObjectType, fileSystemObjectTargetPath, fileSystemObjectTargetCanonicalPath, fileSystemObjectTargetType, event, originalPathName, "new", filenameIsEncrypted, displayName, ranges );
                }

                // In both branches the checksum file is sent as its own entry, with its own
                // "CHECKSUM" log event.
                if ( checksumFile != null )
                {
                    String checksumOperation = resources.getMessage( "CHECKSUM" );
                    // Log event
                    FileLogEvent ev4Checksum = new FileLogEvent( "new", "[" + checksumOperation + "]", originalPathName, "" );

                    sendChecksumFile( checksumFile.getPath(), pathName, checksumFile.length(), checksumFile.lastModified(), "", ev4Checksum, originalPathName, "new", displayName, ranges);
                }
            }
            finally
            {
                // remove the temporary checksum file
                if ( checksumFile != null )
                {
                    // This runs even when sending fails, so the temporary checksum file never
                    // outlives the task.
                    NameDecoder.delete( checksumFile );
                }
            }
        }
        catch ( FileNotFoundException fnfe )
        {
            // The item is counted as not uploaded before the message is chosen.
            uploadStats.addFile( backupFile, false );

            // If backupSet is files/folders then fire event log info only
            if ( "FILE".equals( backupSet.getType() ) )
            {
                String message = resources.getMessage( "BS_FILE_REMOVED_AFTER_BACKUP_STARTED", originalPathName );
                eventSink.fireLogInfoEvent( message );
                eventSink.fireLogServerInfoEvent( message );
            }
            // If backupSet is mail then fire event log info only
            else if ( "Microsoft Exchange Mail (MAPI)".equals( backupSet.getType() ) )
            {
                String message = resources.getMessage( "BS_FILE_REMOVED_AFTER_BACKUP_STARTED", originalPathName );
                eventSink.fireLogInfoEvent( message );
                eventSink.fireLogServerInfoEvent( message );
            }
            // For others, log an error
            else
            {
                // Only sets that are neither file nor mail treat a vanished file as an error.
                String errorMessage = ExceptionUtil.getMessage( fnfe );
                logError( resources.getMessage( getProcessMessageKey( processKey + 1 ), originalPathName, errorMessage ) );
            }
        }
        catch ( TaskCancelledExpt re )
        {
            // do nothing
        }
        catch ( QuotaExceededExpt qee )
        {
            // fire quota exceeded event
            eventSink.fireQuotaExceededEvent( qee.getMessage() );
        }
        catch ( StorageQuotaExceededExpt zqee )
        {
            // fire quota exceeded event
            eventSink.fireQuotaExceededEvent( zqee.getMessage() );
        }
        catch ( BackupQuotaExceededExpt bqee )
        {
            // fire quota exceeded event
            eventSink.fireQuotaExceededEvent( bqee.getMessage() );
        }
        catch ( Throwable const_t )
        {
            // This also catches Errors and runtime exceptions, and logs them with the same
            // per-kind key as the missing-file error path.
            uploadStats.addFile( backupFile, false );
            String errorMessage = ExceptionUtil.getMessage( const_t );
            logError( resources.getMessage( getProcessMessageKey( processKey + 1 ), originalPathName, errorMessage ) );
        }
    }

    /**
     * Check whether the other queued item conflicts with the given request.
     *
     * @param request
     *            The request to compare with
     * @param other
     *            The other queued item to compare with
     * @return <code>true</code> if the other item is a related task for the same path or its parent directory
     */
    static boolean matchesTask( AbstractBackupRequestTask request, QueuedTask other )
    {
        // Used by SeedBackupTask.shouldSkip so both task families share one clash rule.
        return isRelatedTo( request, other );
    }
}
