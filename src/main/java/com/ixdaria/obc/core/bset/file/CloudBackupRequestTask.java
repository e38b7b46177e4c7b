/*
 * Uploads one local backup entry to a cloud destination through CloudManager. The entry can be a
 * whole file, an Exchange mail item first exported to a temp file, a delta file, a directory or
 * file entry record, or a file system object record. Each path builds a BackupFileLocal for the
 * item under the "Current" job. Most of them then go through uploadFile, which keys the record and
 * uploads either directly or, for items of 5 MiB or more, with a CloudBackupStatUpdater thread
 * reporting progress. The inherited stopped flag is checked before work so a cancelled task
 * returns early, and cancel also releases the manager.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.bfs.BackupFileKey;
import com.ixdaria.afc.bfs.cloud.CloudInfo;
import com.ixdaria.afc.bfs.cloud.CloudManager;
import com.ixdaria.afc.event.ProgressEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MSExMessageExpt;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.StreamOptions;
import com.ixdaria.obc.core.DebugLog;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obc.core.profile.UploadType;
import com.alrero.backupcmd.FileTransferInput;
import com.alrero.backupcmd.GeneratorContext;
import com.alrero.backupcmd.JobState;
import com.alrero.backupcmd.ResourceSource;
import com.alrero.backupcmd.TransferInput;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class CloudBackupRequestTask
    extends AbstractBackupRequestTask
{
    /**
     * Set only when the constructor receives a CloudManager. It stays null otherwise, which cancel
     * tolerates but the upload methods do not.
     */
    protected CloudManager cloudManager;
    /**
     * Extra destination info passed with every upload and permission call. It is a default
     * instance unless a plain CloudInfo was supplied.
     */
    protected CloudInfo      cloudInfo = new CloudInfo();

    public CloudBackupRequestTask(RequestGenerator requestGenerator, BackupFileLocal backupFile, CloudInfo cloudManager, JobState jobState)
    {
        this(requestGenerator, backupFile, cloudManager, null, jobState, null);
    }

    /**
     * The CloudInfo argument serves two purposes. A CloudManager instance becomes the manager, and
     * any other non-null CloudInfo replaces the default cloudInfo. With null, cloudManager stays
     * null and the fresh CloudInfo is kept.
     */
    public CloudBackupRequestTask(RequestGenerator requestGenerator, BackupFileLocal backupFile, CloudInfo cloudManager, MAPIExMessageBackupManager mapiBackupManager, JobState jobState, ResourceSource resourceSource)
    {
        super(requestGenerator, backupFile, null, jobState, null, mapiBackupManager, resourceSource);
        if (cloudManager instanceof CloudManager)
        {
            this.cloudManager = (CloudManager) cloudManager;
        }
        else if (cloudManager != null)
        {
            this.cloudInfo = cloudManager;
        }
    }

    /**
     * The manager is released after the parent cancel, and this step is skipped when no manager
     * was given.
     */
    public void cancel()
    {
        super.cancel();
        if (cloudManager != null)
        {
            cloudManager.release();
        }
    }

    /**
     * Uploads the task's backupFile as a whole item. When src is given, the transfer also writes
     * its stream into src and a delta block size is chosen for the file size; otherwise
     * deltaBlockSize stays -1. The finally block closes the input and output and deletes an
     * exported mail file when FileUtil reports it needs cleanup.
     */
    protected final void backupFile(File src, ProgressEvent event, boolean displayStat)
        throws BackupFileException,
               IOException,
               InterruptedException
    {
        BackupSetType.ensureReady();

        TransferInput input = null;
        DataOutputStream output = null;
        File exchangeFile = null;
        try
        {
            String filePath = backupFile.getFilePath();
            long fileSize = backupFile.getFileSize();
            int deltaBlockSize = -1;
            // For MAPI sets, the message is exported to a temp folder at workingDir/setId.
            // filePath and fileSize are then switched to that exported file.
            if ("Microsoft Exchange Mail (MAPI)".equals(backupSet.getType()))
            {
                // 1. Prepare destination temp dir
                String destFilePath = backupSet.getWorkingDir() + File.separator + backupSet.getId();
                File destFile = new File(destFilePath);
                if (!destFile.exists())
                    FileUtil.mkdirs(destFile, true);
                // 2. MAPIExMessageBackupManager must have been created
                if (mapiBackupManager == null)
                {
                    throw new BackupFileException("MAPIExMessageBackupManager is not created");
                }
                // 3. Retrieve the mail
                String msgStoreDisplayName = new File(backupFile.getFullPath()).getParent();
                String destFileParentPath = destFile.getAbsolutePath();
                // Unique per call: the prefix plus the hex of the next sequence value. For
                // example, a counter value of 26 gives prefix + "1a_upload".
                String uploadId = uploadIdPrefix + Integer.toHexString(sequenceCounter.next()) + "_upload";
                // COM is initialised for this thread before saveToMessage and is always terminated
                // in the inner finally, even when the save fails.
                mapiBackupManager.initThreadCOM();

                try
                {
                    // 4. Save message to temp.
                    String mailKey = backupFile.getExMailId();
                    filePath = mapiBackupManager.saveToMessage(msgStoreDisplayName, mailKey, destFileParentPath, uploadId);
                }
                catch (MSExMessageExpt mse)
                {
                    // Show caution to backup mail error
                    String errorMsg = "[BackupRequestTask.backupFile] " + resources.getMessage("UNEXPECTED_EXCEPTION") + ": " + mse.getMessage() + ", " + resources.getMessage("MAIL") + " = \"" + getDisplayPath(backupFile) + "\", " + resources.getMessage("DESTINATION") + " = \"" + destFileParentPath + "\"";
                    // A failed export is logged as a warning and this file is skipped without
                    // failing the task. Nothing is open yet, so the outer finally has nothing to
                    // close.
                    eventSink.fireLogWarnEvent(errorMsg);
                    return;
                }
                finally
                {
                    mapiBackupManager.termThreadCOM();
                }
                // The entry is recorded once with its old size (flag false) and again with flag
                // true after its size has been replaced by the exported file's length.
                uploadStats.recordFile(backupFile, false);
                exchangeFile = new File(filePath);
                fileSize = exchangeFile.length();
                backupFile.setFileSize(fileSize);
                uploadStats.recordFile(backupFile, true);
            }
            if (src != null)
            {
                // The block size comes from the set's in-file delta setting and the current file
                // size. For MAPI items, that is the size of the exported message set just above.
                int deltaBlockSizeCfg = backupSet.getInFileDeltaSettings().getBlockSize();
                GeneratorContext context = new GeneratorContext(deltaBlockSizeCfg);
                deltaBlockSize = context.blockSizeFor(backupFile.getFileSize());

                // Missing parent folders of src are created first, because FileOutputStream fails
                // when the directory is absent. A bare filename has a null parent and needs
                // nothing.
                File parent = src.getParentFile();
                if (parent != null)
                {
                    if (!parent.exists())
                    {
                        FileUtil.mkdirs(parent, true);
                    }
                }
                output = new DataOutputStream( new BufferedOutputStream( new FileOutputStream(src),
                                                                         65536 ) );
                input = backupSet.transfer(filePath, fileSize, output, deltaBlockSize, false, displayStat, encryptionConfig, null, backupFile.getRanges() );
            }
            else
            {
                input = backupSet.transfer(filePath, fileSize, false, displayStat, encryptionConfig, null, backupFile.getRanges());
            }
            // A null stream from either transfer call becomes an IOException with a localised
            // message naming the path.
            if (input == null)
            {
                String errMsg = resources.getMessage("FAILED_TO_GET_INPUTSTREAM", filePath);
                throw new IOException(errMsg);
            }

            String cryptoS = backupSet.getCipher().getKey();

            // The uploaded record is built from backupFile and tagged with this owner as both
            // backup job and full backup job, in job Current, with the cipher key and the delta
            // block size chosen above.
            BackupFileLocal oBackupFile = new BackupFileLocal(backupFile);
            oBackupFile.setBackupJob(ownerId);
            oBackupFile.setCrypto(cryptoS);
            oBackupFile.setInBackupJob( "Current" );
            oBackupFile.setDeltaBlockSize(deltaBlockSize);
            if (DebugLog.debugEnabled)
            {
                eventSink.fireInfoEvent("[BackupRequestTask.Cloud.backupFile] Crypto set for " + oBackupFile.getFullPath());
            }
            oBackupFile.setFullBackupJob(ownerId);
            uploadFile(oBackupFile.getFullPath(), oBackupFile, input, event);
            if (stopped)
            {
                return;
            }
        }
        finally
        {
            if (input != null)
            {
                input.close();
            }
            if (output != null)
            {
                output.close();
            }
            // Only a MAPI export sets exchangeFile, so ordinary files are never deleted here.
            if (exchangeFile != null)
            {
                if (FileUtil.needsCleanup(exchangeFile))
                {
                    FileUtil.deleteFile(exchangeFile);
                }
            }
        }
    }

    /**
     * Uploads a record whose content is the local file, then registers the path under Current as a
     * directory when type is "C" and as a file otherwise. An incBackupJob of "new" or "upd" adds
     * the file length to the new or updated byte totals before the stop check, so a stopped task
     * still counts them. A fullBackupJob of "-1" is replaced by this owner.
     */
    protected final void backupFileEntry(String fullPath, File file, String type,
                                         ProgressEvent event, String incBackupJob, String fullBackupJob)
        throws IOException
    {

        if ("new".equals(incBackupJob))
        {
            uploadStats.addBytesByType(UploadType.NEW_FILE, file.length());
        }
        else if ("upd".equals(incBackupJob))
        {
            uploadStats.addBytesByType(UploadType.UPDATED_FILE, file.length());
        }

        if (stopped)
        {
            return;
        }

        boolean deletable = false;
        String inBackupJob = "Current";

        TransferInput input = new FileTransferInput(file.getAbsolutePath(), file.length(), deletable);

        try
        {
            long numOfDeltaMade = file.length();
            String numOfDeltaMadeS = Long.toString(numOfDeltaMade);

            String ckS = "8193"; //for file entries, we put the following value
            if ("-1".equals(fullBackupJob))
            {
                fullBackupJob = ownerId;
            }
            String lastModifiedS =  Long.toString(file.lastModified());
            BackupFileLocal backupFile = new BackupFileLocal(type, ownerId, fullPath,
                                                             lastModifiedS, 0, ckS,
                                                             deletable, "400", file.length(),
                                                             numOfDeltaMade, inBackupJob, -1, -1,
                                                             fullBackupJob, "", "", "", "", "", "", "", "",
                                                             numOfDeltaMadeS, "", "", file.getAbsolutePath(), "");

            backupFile.setType(type);
            // Uses Integer.MAX_VALUE as the block sequence, the same value backupDelta uses for
            // block data.
            backupFile.setBlockSeq(Integer.MAX_VALUE);

            uploadFile(fullPath, backupFile, input, event);

            if ("C".equals(type))
            {
                cloudManager.addDirectory("Current", fullPath);
            }
            else
            {
                cloudManager.addFile("Current", fullPath);
            }
        }
        finally
        {
            // The input is closed even when the upload or the registration throws.
            input.close();
        }
    }

    /**
     * Uploads newFile as the content for the current backupFile path. The record keeps the
     * original's metadata, mail fields, ranges and full backup job, but takes its checksum from
     * the transfer and its size from newFile. The stop check comes before any stream is opened.
     */
    protected final void backupDelta(File newFile, String fullPath, File targetFile)
        throws IOException,
               InterruptedException
    {
        if (stopped)
        {
            return;
        }

        long fileSize = newFile.length();
        String fromFile = newFile.getAbsolutePath();

        int inFileDeltaBlockSize = backupSet.getInFileDeltaSettings().getBlockSize();

        BackupSetType.ensureReady();

        String toFile = fullPath;
        String displayFileT = getDisplayPath(backupFile);
        String deltaMsg = resources.getMessage("DELTA");
        String msgT = new StringBuffer("[").append(deltaMsg).append("]").toString();
        ProgressEvent event = new ProgressEvent("upd", msgT, displayFileT, "", 0);

        GeneratorContext deltaGenerator = new GeneratorContext(inFileDeltaBlockSize);
        deltaGenerator.computeBlocks(newFile);
        // The parent directory of targetFile is created when missing; a null parent needs nothing.
        File srcDir = targetFile.getParentFile();
        if (srcDir != null)
        {
            if (!srcDir.exists())
            {
                FileUtil.mkdirs(srcDir, true);
            }
        }
        String backupFileFullPath = backupFile.getFullPath();
        String toBackupJob = "Current";
        String oriFullBackupJob = backupFile.getFullBackupJob();
        TransferInput input;
        // With StreamOptions enabled on a FILE set, the data is read from a FileInputStream opened
        // here, with no encryptionConfig argument. Otherwise transfer opens the path itself and
        // gets encryptionConfig.
        if (StreamOptions.enabled && "FILE".equals(backupSet.getType()))
        {
            input = backupSet.transfer(new FileInputStream(fromFile), newFile.length(), null, 0, false);
        }
        else
        {
            input = backupSet.transfer(fromFile, fileSize, false, false, encryptionConfig, null, "");
        }
        try
        {
            String crypto = backupSet.getCipher().getKey();
            BackupFileLocal oBackupFile = new BackupFileLocal(toFile, ownerId, backupFileFullPath,
                                                              backupFile.getLastModified(),
                                                              input.getChecksum(), crypto,
                                                              false, "400",
                                                              fileSize, fileSize,
                                                              toBackupJob, -1, -1,
                                                              oriFullBackupJob,
                                                              backupFile.getExMailId(), backupFile.getExMailFrom(), backupFile.getExMailTo(), backupFile.getExMailSubject(), backupFile.getExMailRecievedDate(), backupFile.getExMailSentDate(),
                                                              backupFile.getFilePermission(), backupFile.getExtType(), backupFile.getActualOrgFileSize(), backupFile.getEncryptKey(), backupFile.getDisplayName(), backupFileFullPath, backupFile.getFileSystemObjectType(), backupFile.getFileSystemObjectTargetPath(), backupFile.getFileSystemObjectTargetCanonicalPath(), backupFile.getFileSystemObjectTargetType(),backupFile.getRanges());
            // Block data gets Integer.MAX_VALUE as its block sequence and everything else gets -1.
            if (backupFile.isBlockData())
            {
                oBackupFile.setBlockSeq(Integer.MAX_VALUE);
            }
            else
            {
                oBackupFile.setBlockSeq(-1);
            }
            uploadFile(backupFileFullPath, oBackupFile, input, event);
        }
        finally
        {
            input.close();
        }
    }

    /**
     * Uploads a metadata-only record with a null input stream, marked completed with -1 delta
     * counts. For file system objects, the type becomes "T" when the target type is 0 and "F"
     * otherwise. The checksum is recorded here because this path does not use uploadFile.
     */
    protected final void backupFileSystemObject(ProgressEvent event, String superType)
        throws IOException
    {
        if (stopped)
        {
            return;
        }

        BackupFileLocal obj = new BackupFileLocal(backupFile);
        obj.setBackupJob(ownerId);
        obj.setInBackupJob( "Current" );
        obj.setNumOfDeltaMade(-1);
        obj.setDeltaBlockSize(-1);
        obj.setFullBackupJob(ownerId);
        obj.setCompleted(true);

        if (obj.isFileSystemObject())
        {
            int fileSystemObjectType = obj.getFileSystemObjectType();
            String fileSystemObjectTypeName = AbstractBackupRequestTask.getSpecialFileTypeName((byte) fileSystemObjectType);
            String specialFileTypeNameMessage = resources.getMessage("BS_GENERAL_MSG", superType, "[" + fileSystemObjectTypeName + "]");
            if (obj.getFileSystemObjectTargetType() == 0)
            {
                obj.setType("T");
            }
            else
            {
                obj.setType("F");
            }
        }
        String sourcePath = obj.getFullPath();
        event.displayPath =  getDisplayPath(obj);
        cloudManager.upload("Current", sourcePath, obj, null, ownerId, obj.getType(), event, cloudInfo);
        uploadStats.recordChecksum(obj);
    }

    /**
     * Gives the record a fresh key for this owner and clears its row id before any upload. The
     * stop check makes a cancelled task upload nothing.
     */
    private void uploadFile(String path, BackupFileLocal obj, TransferInput input, ProgressEvent event)
        throws IOException
    {
        if (stopped)
        {
            return;
        }
        obj.setKey(new BackupFileKey(ownerId, obj));
        obj.setRowID(null);
        // Below 5242880 bytes (5 MiB), the upload runs in this thread and the bytes and count are
        // added once afterwards. For example, a 4 MiB file is reported in a single step, while a 6
        // MiB file takes the else branch.
        if (obj.getFileSize() < 5242880L)
        {

            cloudManager.upload("Current", path, obj, input, ownerId, obj.getType(), event, cloudInfo);
            uploadStats.addTransferred(obj, input.getBytes(), input.getCount());
            uploadStats.recordChecksum(obj);
        }
        else
        {

            // report progress in background while uploading
            String threadName = new StringBuffer("[CloudBackupStatUpdater]").append( path ).toString();
            // Progress is reported against the task's backupFile, not obj. stop in the finally
            // ends the updater even when the upload throws, and its onStop records the checksum.
            CloudBackupStatUpdater statUpdater = new CloudBackupStatUpdater( input, uploadStats, backupFile );
            new Thread( AbstractBackupRequestTask.getThreadGroup(), statUpdater, threadName ).start(); // start the statUpdater
            try
            {
                cloudManager.upload( "Current", path, obj, input, ownerId, obj.getType(), event, cloudInfo );
            }
            finally
            {
                statUpdater.stop();
            }
        }
    }

    /**
     * Sets the overwrite flag and also writes OVERWRITE=Y into encryptionConfig when one exists.
     * Nothing here clears either setting.
     */
    public final void setOverwrite()
    {
        overwrite = true;
        // Overwrite the encryption config overwrite option
        if (encryptionConfig != null)
        {
            encryptionConfig.setOption("OVERWRITE", "Y");
        }
    }
}
