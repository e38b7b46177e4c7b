/*
 * Reconciles one local path with a remote backup index during a seed backup, doing all follow-up
 * work on the current thread by building other tasks and calling run directly. If the local path
 * is gone, the task returns at once. If the index has an entry, one of four things happens:
 * directories get a permission check, files with equal modification times get a permission check,
 * changed delta candidates get a delta update, and anything left unhandled has the indexed entry
 * moved into place. Whatever is still unhandled then falls through: directories are created
 * through mkdirs, indexed files are re-uploaded as updates, and new items are seeded after their
 * missing parents. signal wakes a thread waiting on the shared queue monitor.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.obc.core.bset.file.BackupFileException;
import com.ixdaria.afc.bfs.cloud.CloudInfo;
import com.ixdaria.afc.util.NameDecoder;
import com.ixdaria.afc.util.Signalable;
import com.ixdaria.ani.util.NativeFile;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.UploadType;
import com.alrero.backupcmd.JobState;
import com.alrero.backupcmd.UploadRequest;

import java.io.File;

/**
 * <b>Functionality:</b> Backup task for new items using index file<br/>
 *
 */
public class NewFileTask extends SeedBackupTask implements Signalable
{
    /**
     * Lookups by remote path: latest entry, and full entry for delta chains.
     */
    private RemoteBDB backupFileIndex;
    /**
     * Monitor used by signal; it may be null, in which case signal does nothing.
     */
    private CdpQueue waitLock;

    public NewFileTask( RequestGenerator parent, BackupFileLocal backupFile, CloudInfo cloudManager,
                        JobState jobState, RemoteBDB backupFileIndex, CdpQueue waitLock )
    {
        // Null is passed for the MAPI manager and the resource source.
        super( parent, backupFile, cloudManager, null, jobState, null );
        this.backupFileIndex = backupFileIndex;
        this.waitLock = waitLock;
    }

    // Implements java.lang.Runnable

    public void run()
    {
        String remotePathName = backupFile.getFullPath();
        String filePathName = backupFile.getFilePath();
        try
        {
            File f = new File( filePathName );
            // A path that vanished before the task ran is skipped silently, with no stats and no
            // log.
            if ( !NameDecoder.exists( f ) )
            {
                return;
            }
            boolean isDir = NameDecoder.isDirectory( f );

            // check if the file is in the backup file index
            BackupFile bf = backupFileIndex.findLatestFile( remotePathName );
            // exist drives both the reconcile block and the choice between update and seed further
            // down.
            boolean exist = ( bf != null );
            if ( exist )
            {
                boolean processed = false;
                NativeFile file = NameDecoder.getNativeFile( filePathName, true );
                boolean isDirOF = NameDecoder.isDirectory( file );
                boolean isDirIF = bf.isDir();
                // if both are directories
                if ( isDirOF && isDirIF )
                {
                    // the permissions of the dir may have changed
                    updateFilePermission( bf, file );
                    // Directories with the same kind on both sides need only the permission check.
                    processed = true;
                }
                // either one of them are file
                else if ( isDirIF || isDirOF )
                {
                    // handled in code below
                }
                else
                {
                    // The entry is looked up again by its own full path, and that second result
                    // supplies the modification time and the delta metadata.
                    String remoteFile = bf.getFullPath();

                    BackupFile remoteBF = backupFileIndex.findLatestFile( remoteFile );
                    // Only exact equality counts as unchanged; any difference leads to building a
                    // new entry.
                    boolean sameLastModified = ( file.getLastModified() == remoteBF.getLongLastModified() );

                    if ( sameLastModified )
                    {
                        // update permission and set it processed since it is done
                        updateFilePermission( remoteBF, file );
                        processed = true;
                    }
                    else
                    {
                        // build the entry from the index data
                        UploadRequest taskHandler = taskParams.getTaskHandler();
                        // This local backupFile shadows the field, so the task's own item is left
                        // untouched.
                        BackupFileLocal backupFile = taskHandler.createBackupFile( file, remoteFile );

                        // get full bf
                        int noOfDeltaMade;
                        BackupFile remoteFullBF = null;
                        // For type codes 4 and 5 the delta count comes from the full entry. That
                        // lookup is kept in remoteFullBF so the branch below can reuse it.
                        if ( remoteBF.getTypeCode() == 4 || remoteBF.getTypeCode() == 5 )
                        {
                            remoteFullBF = backupFileIndex.findFullFile( remoteFile );
                            noOfDeltaMade = remoteFullBF.getNumOfDeltaMade();
                        }
                        else
                        {
                            noOfDeltaMade = remoteBF.getNumOfDeltaMade();
                        }
                        backupFile.setNumOfDeltaMade( noOfDeltaMade );

                        String fullBackupJob;
                        // Incremental deltas, and links to them, take the full-backup job from the
                        // full entry; other entries carry it themselves.
                        if ( remoteBF.isIncDeltaFile() || remoteBF.isLink2IncDelta() )
                        {
                            if ( remoteFullBF == null )
                            {
                                remoteFullBF = backupFileIndex.findFullFile( remoteFile );
                            }
                            fullBackupJob = remoteFullBF.getFullBackupJob();
                        }
                        else
                        {
                            fullBackupJob = remoteBF.getFullBackupJob();
                        }
                        backupFile.setFullBackupJob( fullBackupJob );
                        backupFile.setType( remoteBF.getType() );
                        //set backup job info.
                        backupFile.setBackupJob( remoteBF.getBackupJob() );
                        backupFile.setDeltaBlockSize( remoteBF.getDeltaBlockSize() );
                        backupFile.setFullBackupFileSize( remoteBF.getFullBackupFileSize() );
                        backupFile.setCrypto( remoteBF.getCrypto() );
                        // The rebuilt entry copies type, jobs, block size, size and crypto from
                        // the index, then is marked as part of the current job.
                        backupFile.setInBackupJob( "Current" );

                        // If the entry is no delta candidate, processed stays false and the
                        // indexed entry is moved instead.
                        boolean changed = taskParams.isDeltaCandidate( backupFile );
                        // Only delta candidates are handled here; otherwise processed stays false.
                        if ( changed )
                        {
                            uploadStats.addPendingDeltaSize( file.length() );

                            taskParams.generateDelta( backupFile );

                            backupFile.setUploadType( UploadType.UPLOAD_UPDATE_BACKUPFILE );
                            uploadStats.addFile( backupFile, true );

                            // The update runs on this thread with the task's backup type; the
                            // later update path passes null instead.
                            CloudUpdateFileTask cufr = new CloudUpdateFileTask( taskParams, backupFile, taskParams.backupType, cloudManager, null, sequenceCounter, null );
                            cufr.run();

                            // done with the file
                            processed = true;
                        }
                    }
                }

                // This covers kind mismatches and unchanged-content cases that are not delta
                // candidates: the indexed entry is moved to its location as a temporary move.
                if ( !processed )
                {
                    // move the found bf into its location
                    BackupFileLocal backupFile = new BackupFileLocal( bf );
                    FileMoveTask frMove = new FileMoveTask( taskParams, backupFile, cloudManager, sequenceCounter, backupFileIndex, null );
                    frMove.setTemporary( true );
                    frMove.run();
                }

                // Handled items end here. Everything else continues to the seeding code, even
                // after a move.
                if ( processed )
                {
                    return;
                }
            }

            // either this is a file and it's not been added to the index yet as a separate entry; or
            // it's just a directory that needs to be seeded
            if ( isDir )
            {
                // Reached when the local path is a directory; mkdirs returns at once if the index
                // already has that remote path.
                mkdirs( filePathName, remotePathName );
                return;
            }

            // An indexed file that was not handled above: its parents are ensured, then it is
            // uploaded as an update owned by this job.
            if ( exist )
            {
                mkdirs( NameDecoder.getParentPath( filePathName ), NameDecoder.getParentPath( remotePathName ) );

                NativeFile file = NameDecoder.getNativeFile( filePathName, true );
                UploadRequest taskHandler = taskParams.getTaskHandler();
                BackupFileLocal backupFile = taskHandler.createBackupFile( file, remotePathName );
                backupFile.setUploadType( UploadType.UPLOAD_UPDATE_BACKUPFILE );
                uploadStats.addFile( backupFile, true );

                backupFile.setBackupJob( ownerId );
                // Here the full job comes from the full entry's getBackupJob, whereas the delta
                // path above uses getFullBackupJob.
                if ( backupFile.isIncDeltaFile() || backupFile.isLink2IncDelta() )
                {
                    String fullBackupJob = backupFileIndex.findFullFile( remotePathName ).getBackupJob();
                    backupFile.setFullBackupJob( fullBackupJob );
                }
                backupFile.setInBackupJob( "Current" );

                CloudUpdateFileTask cufr = new CloudUpdateFileTask( taskParams, backupFile, null, cloudManager, null, sequenceCounter, null );
                cufr.run();
                return;
            }
            else
            {
                // Not in the index: parent directories are created first, so the seed task finds
                // its parent in place.
                mkdirs( NameDecoder.getParentPath( filePathName ), NameDecoder.getParentPath( remotePathName ) );

                // this is either a directory or a new file that is to be backed up
                NativeFile file = NameDecoder.getNativeFile( filePathName, true );
                UploadRequest taskHandler = taskParams.getTaskHandler();
                BackupFileLocal backupFile = taskHandler.createBackupFile( file, remotePathName );
                if ( backupFile.isDir() )
                {
                    backupFile.setUploadType( UploadType.UPLOAD_NEW_DIR );
                }
                else
                {
                    backupFile.setUploadType( UploadType.UPLOAD_COPY_FILE );
                }
                uploadStats.addFile( backupFile, true );
                taskParams.isDeltaCandidate( backupFile );

                // The seed runs synchronously with the same sequence counter as the other
                // subtasks.
                SeedBackupTask frNew = new SeedBackupTask( taskParams, backupFile, cloudManager, null, sequenceCounter, null );
                frNew.run();
                return;
            }
        }
        catch ( Exception const_e )
        {
            // Any failure, including a BackupFileException from mkdirs, is reported to both the
            // local and the server error logs, and the task ends normally.
            String errorMessage = ExceptionUtil.getMessage( const_e );
            String err1 = resources.getMessage( "BS_EXTRA_LOCAL_PROCESS_NEW_FILE_ERROR", remotePathName, errorMessage );
            eventSink.fireLogLocalErrorEvent( err1 );
            eventSink.fireLogErrorEvent( err1 );
        }
    }

    /**
     * Creates index entries for a remote directory and any missing ancestors, walking local and
     * remote parents in step. Example: the index has only "/r", and the call is for ("/l/a/b",
     * "/r/a/b"); "/r/a" is missing, so it recurses with ("/l/a", "/r/a"), seeds "/r/a", then seeds
     * "/r/a/b".
     */
    private void mkdirs( String localPathName, String remotePathName ) throws BackupFileException
    {
        if ( remotePathName == null )
        {
            return;
        }
        try
        {
            BackupFile bf;
            bf = backupFileIndex.findLatestFile( remotePathName );
            if ( bf != null )
            {
                // An existing entry stops the recursion, so a second call for the same path adds
                // nothing.
                return;
            }

            String parent = NameDecoder.getParentPath( remotePathName );
            boolean isRoot = parent == null;
            // A null parent marks the root, which counts as present, so recursion ends there.
            boolean parentInIndex = isRoot || ( bf = backupFileIndex.findLatestFile( parent ) ) != null;
            if ( !parentInIndex )
            {
                mkdirs( NameDecoder.getParentPath( localPathName ), parent );
            }
            // At the root the remote path itself is used to read the native file.
            NativeFile file = NameDecoder.getNativeFile( ( isRoot ? remotePathName : localPathName ), true );
            UploadRequest taskHandler = taskParams.getTaskHandler();
            BackupFileLocal backupFile = taskHandler.createBackupFile( file, remotePathName );
            backupFile.setUploadType( UploadType.UPLOAD_NEW_DIR );
            uploadStats.addFile( backupFile, true );

            SeedBackupTask frNew = new SeedBackupTask( taskParams, backupFile, cloudManager, null, sequenceCounter, null );
            frNew.run();
        }
        catch ( Exception e )
        {
            // Each recursion level wraps the failure again, so a deep failure arrives nested once
            // per level.
            String err = "[NewFileTask.mkdirs] Failed to mkdirs, sFilePath='" + localPathName + "'  sRemotePath='" + remotePathName + "'";
            throw new BackupFileException( err, e );
        }
    }

    /**
     * Sends a permission-only update when the local permission string differs from the indexed
     * one; equal strings send nothing.
     */
    private void updateFilePermission( BackupFile bf, NativeFile file )
    {
        String permission = file.getFilePermission();

        if ( permission.equals( bf.getFilePermission() ) )
        {
            // if the same permission as existing, do nothing
            return;
        }

        // we need to update the permission
        BackupFileLocal newBckupFile = new BackupFileLocal( bf );

        // add the permission data too
        newBckupFile.setFilePermission( permission );

        newBckupFile.setUploadType( UploadType.UPLOAD_UPDATE_PERMISSION );
        uploadStats.addFile( newBckupFile, true );

        // update the permission of the existing item
        UpdatePermissionTask2 updPermissionFR = new UpdatePermissionTask2( taskParams, newBckupFile, cloudManager, null, sequenceCounter, null );
        updPermissionFR.run();
    }

    /**
     * notify must be called while holding the monitor, otherwise IllegalMonitorStateException is
     * thrown; only one waiting thread is woken.
     */
    public final void signal()
    {
        if ( waitLock != null )
        {
            synchronized ( waitLock )
            {
                waitLock.notify();
            }
        }
    }
}
