/*
 * Uploads backup items to cloud storage for one backup request. Each item is turned into a
 * UserInputStream, and its metadata is wrapped in a copy of BackupFileLocal stamped with the
 * current job; both go through uploadFile to uploadToCloud, which calls BackupFileCloud.upload.
 * backupFile handles mail items, cloud files and local files: MAPI messages are saved to a
 * temporary file, and streams come from the online or EWS managers. backupDelta, backupLocalFile
 * and backupFileEntry upload deltas, standalone local files and directory entries.
 * backupFileWithRetry wraps backupFile with sleep-and-retry, the cancelled flag is checked around
 * each upload, and transferCount and deltaCache are shared by every upload of the task.
 */
package com.ixdaria.obx.core.backup.file;

import com.ixdaria.afc.adt.Profile;
import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.cloud.BackupFileCloud;
import com.ixdaria.afc.bfs.cloud.BackupFileKey;
import com.ixdaria.afc.bfs.cloud.FileModifiedException;
import com.ixdaria.afc.bfs.cloud.BackupFileType;
import com.ixdaria.afc.bfs.cloud.IntegrityCounter;
import com.ixdaria.afc.cloud.ChecksumMismatchException;
import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.ContentTypeInputStream;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FireBytesTransferInputStream;
import com.ixdaria.afc.cloud.ItemDownloadException;
import com.ixdaria.afc.cloud.RetryableException;
import com.ixdaria.afc.cloud.office365.sharepoint.Constant;
import com.ixdaria.afc.delta.DeltaOptions;
import com.ixdaria.afc.event.FileEvent;
import com.ixdaria.afc.io.Crypto;
import com.ixdaria.afc.io.FileStreamUtil;
import com.ixdaria.afc.io.SizedInputStream;
import com.ixdaria.afc.io.UserInputStream;
import com.ixdaria.afc.microsoft.MAPIConstants;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MSExMessageExpt;
import com.ixdaria.afc.util.ByteConverter;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.MacUtil;
import com.ixdaria.afc.util.RetryController;
import com.ixdaria.obcs.ErrorMessages;
import com.ixdaria.obcs.EwsBackupMgr;
import com.ixdaria.obcs.ExchangeOnlineBackupMgr;
import com.ixdaria.obcs.StackTraceFormatter;
import com.ixdaria.obcs.VirtualDiskInputStream;
import com.ixdaria.obx.core.backup.office365.sharepoint.Office365SharePointOnlineBackupMgr;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.UploadType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Abstract; it adds the cloud upload steps, while the state it reads (cancelled, indexMetadata,
 * eventSender, backupStatUpdater, sessionContext and others) comes from the superclass chain.
 */
public abstract class FileBackupRequestTask extends BackupRequestTask
{
    /**
     * Cloud storage used to upload the files
     */
    protected BackupFileCloud cloudStorage;

    /**
     * One counter is shared by every upload this task makes; it is passed as the pDedupEvent
     * argument of each BackupFileCloud.upload call made through uploadToCloud.
     */
    protected IntegrityCounter deltaCache = new IntegrityCounter();

    /**
     * Short form for callers without mail backup: it passes null as both the message backup
     * manager and the session context.
     */
    public FileBackupRequestTask(BackupRequestSetup pSetup, BackupFileLocal pTemplateFile, BackupFileCloud cloudStorage, Profile profile)
    {
        this(pSetup, pTemplateFile, cloudStorage, null, profile, null);
    }

    public FileBackupRequestTask(BackupRequestSetup pSetup, BackupFileLocal pTemplateFile, BackupFileCloud cloudStorage,
                                 MAPIExMessageBackupManager pMsgBackupMgr, Profile profile, BackupSessionContext sessionContext)
    {
        super(pSetup, pTemplateFile, profile, null, pMsgBackupMgr, sessionContext);
        this.cloudStorage = cloudStorage;
    }

    /**
     * Superclass resources are released first, then the cloud storage; cloudStorage may be null,
     * so it is checked.
     */
    @Override
    public void release()
    {
        super.release();

        if (cloudStorage != null)
        {
            cloudStorage.release();
        }
    }

    /**
     * Calls backupFile until it succeeds and rethrows any failure that is not retryable. A
     * retryable failure is logged, followed by a sleep of RetryController.retryInterval
     * milliseconds (as given to Thread.sleep) and a new try. With maxRetryCount 3, tries 1 to 3
     * each fail, log and retry; when try 4 fails, tryCount 4 > 3 and the failure is thrown. So at
     * most maxRetryCount + 1 calls are made.
     */
    protected void backupFileWithRetry(FileEvent currEvent, BackupFileHandler handler, BackupFileLocal pLocal, InputStream preigsList)
            throws BackupException, IOException, InterruptedException
    {
        int tryCount = 1;
        int maxRetryCount = RetryController.maxRetryCount;
        int interval = RetryController.retryInterval;

        while (true)
        {
            try
            {
                backupFile(currEvent, handler, pLocal, preigsList);
                break;
            }
            catch (Throwable t)
            {
                // Once the task is cancelled, any failure is dropped and the method returns
                // normally.
                if (cancelled)
                    break;

                // A stream supplied by the caller is not reopened here and may be partly read
                // after a failed try, so such failures are never retried.
                if (preigsList != null)
                    throw t;

                // A failure is retryable when either its type or CloudManager's check says so.
                if (t instanceof RetryableException || CloudManager.isRetryable(t))
                {
                    if (tryCount > maxRetryCount)
                    {
                        throw t;
                    }

                    // The log line shows the interval in whole seconds (interval / 1000) and the
                    // try number out of maxRetryCount.
                    String msg = ErrorMessages.instance.getMessage(
                            "BS_GENERAL_MSG", profile.getLocale(),
                            new Object[] {
                                    t.getMessage(),
                                    ErrorMessages.instance.getMessage(
                                            "WILL_RETRY_AFTER", profile.getLocale(),
                                            new Object[] {
                                                    interval / 1000,
                                                    tryCount,
                                                    maxRetryCount })
                            }
                    );

                    eventSender.fireLogInfoEvent(msg);
                    Thread.sleep(interval);
                    tryCount++;
                }
                else
                    throw t;
            }
        }
    }

    /**
     * Uploads the one item described by pLocal. For mail backup types it first gets the content:
     * MAPI mode saves the message to a temporary file, while other modes use preigsList, a stream
     * from the session cache or one from backupManager, and then refresh pLocal's sizes. It then
     * picks a UserInputStream by backup type, uploads a stamped copy of pLocal through uploadFile
     * and copies the dedupe sizes back. A FileModifiedException leads to one re-upload from a copy
     * of the file.
     */
    protected void backupFile(FileEvent currEvent, BackupFileHandler handler, BackupFileLocal pLocal, InputStream preigsList)
            throws BackupException, IOException, InterruptedException
    {
        if (cancelled)
            return;

        boolean isLocalFile = pLocal.isLocalFile();
        boolean isEFSFile = BackupFileLocal.isEFSFile(pLocal.getFileSystemObjectType());
        boolean isUseEncryptedRAF = indexMetadata.useEncryptedRAF();
        // userIS and finalFile are declared outside the try so that the finally block can close
        // the stream and delete the temporary mail file.
        UserInputStream userIS = null;
        File finalFile = null;

        try
        {
            String filePath = pLocal.getFilePath();
            long fileSize = pLocal.getFileSize();
            // -1 is passed as the delta block size to every stream built here and is stored in the
            // uploaded copy.
            int deltaBlockSize = -1;
            FileAttribute fileAttr = null;
            String backupType = indexMetadata.getType();

            if (("Microsoft Exchange Mail (MAPI)".equals(backupType)) ||
                ("Office 365 Exchange Online".equals(backupType)))
            {
                // Temporary mail files go to a folder named after the backup set ID inside the
                // working directory; the folder is created on first use.
                File bsrFolder = new File(indexMetadata.getWorkingDir() + File.separator + indexMetadata.getID());

                if (!bsrFolder.exists())
                {
                    FileUtil.mkdirs(bsrFolder, true);
                }

                // The parent of the item's full path serves as the mail root ID when the message
                // is saved.
                String mailRootId = new File(pLocal.getFullPath()).getParent();
                String targetDir = bsrFolder.getAbsolutePath();
                // The temporary name joins tempPrefix with the next counter value in hex; for
                // example, counter 26 gives tempPrefix + "1a" + "_upload".
                String fileName = tempPrefix + Integer.toHexString(tempFileCounter.next()) + "_upload";

                // Only MAPI mode without the EWS mail mode saves to a file; MAPI in EWS mode and
                // Office 365 Exchange Online take the stream branch below.
                if ((("Microsoft Exchange Mail (MAPI)".equals(backupType) && !"EWS".equals(indexMetadata.getExchangeServerMailMode()))))
                {
                    if (jobInfoFile == null)
                    {
                        throw new MAPINotReadyException("MAPIExMessageBackupManager is not created");
                    }

                    // COM is set up for this thread before saveToMessage and torn down in finally,
                    // whether the save succeeds, fails or returns early.
                    jobInfoFile.initThreadCOM();

                    try
                    {
                        filePath = jobInfoFile.saveToMessage(mailRootId, pLocal.getExMailId(), targetDir, fileName);
                        // The saved message is a file on local disk, so it is later read as a
                        // local file.
                        isLocalFile = true;
                    }
                    catch (MSExMessageExpt ex)
                    {
                        String msg = "[BackupRequestTask.backupFile] " +
                                ErrorMessages.instance.getMessage("UNEXPECTED_EXCEPTION",
                                                                  profile.getLocale()) +
                                ": " + ex.getMessage() + ", " +
                                ErrorMessages.instance.getMessage("MAIL", profile.getLocale()) +
                                " = \"" + getItemName(pLocal) + "\", " +
                                ErrorMessages.instance.getMessage("DESTINATION",
                                                                  profile.getLocale()) +
                                " = \"" + targetDir + "\"";

                        // When logStgFileExistsAsInfo is set, an already-existing storage file is
                        // logged as info rather than as a warning; in every case the item is
                        // skipped and the job goes on.
                        if (MAPIConstants.logStgFileExistsAsInfo)
                        {
                            if (ex instanceof MSExMessageExpt.StgFileAlreadyExistsExpt)
                            {
                                eventSender.fireLogInfoEvent(msg);
                                return; // Job is not terminated, skip to next
                            }
                            else
                                eventSender.fireLogWarnEvent(msg);
                        }
                        else
                            eventSender.fireLogWarnEvent(msg);

                        return;
                    }
                    finally
                    {
                        jobInfoFile.termThreadCOM();
                    }

                    // finalFile marks the saved message for deletion in finally, and its length
                    // replaces the size recorded in pLocal.
                    finalFile = new File(filePath);
                    fileSize = finalFile.length();
                }
                else
                {
                    // The stream branch needs one of the three manager types listed; any other
                    // manager is an error.
                    if (!((backupManager instanceof ExchangeOnlineBackupMgr) ||
                        (backupManager instanceof EwsBackupMgr) ||
                        backupManager instanceof Office365SharePointOnlineBackupMgr))
                    {
                        throw new RuntimeException ("[BackupRequestTask.backupFile] Microsoft 365 exchange / sharepoint online backup manager is not available.");
                    }

                    try
                    {
                        // A stream passed in by the caller is used as it is; only when there is
                        // none are the session cache and then the backup manager asked.
                        if (preigsList == null)
                        {
                            // A cached holder supplies both the stream and its size; a holder
                            // whose stream is null falls through to a fresh download.
                            SizedInputStreamHolder inputStreamHolder = sessionContext.getCachedItem(pLocal);

                            if (inputStreamHolder != null)
                            {
                                preigsList = inputStreamHolder.getInputStream();
                                fileSize = inputStreamHolder.getSize();
                            }

                            if (preigsList == null)
                            { // If no cached item, get a new one.
                                try
                                {
                                    // An item that cannot be downloaded is skipped by returning,
                                    // with no log line.
                                    preigsList = backupManager.getInputStream(filePath);
                                }
                                catch (ItemDownloadException ex)
                                {
                                    // skip the item if it cannot be downloaded
                                    return;
                                }

                                // keep the mail class of the item
                                if (backupManager instanceof EwsBackupMgr)
                                {
                                    // For EwsBackupMgr the stream must carry a content type, which
                                    // becomes the item's mail class; any other stream type is an
                                    // error.
                                    if (preigsList instanceof ContentTypeInputStream)
                                    {
                                        pLocal.setExMailClass(((ContentTypeInputStream) preigsList).getContentType());
                                    }
                                    else
                                        throw new RuntimeException("[BackupRequestTask.backupFile] Invalid InputStream, FireBytesTransferInputStream.ContentTypeInputStream is expected.");
                                }

                                // A freshly fetched stream must be a FireBytesTransferInputStream,
                                // whose length gives the file size.
                                if (preigsList instanceof FireBytesTransferInputStream)
                                {
                                    // take the file size from the stream
                                    fileSize = ((FireBytesTransferInputStream) preigsList).getLength();
                                }
                                else
                                {
                                    throw new RuntimeException("[BackupRequestTask.backupFile] Invalid InputStream, FireBytesTransferInputStream is expected.");
                                }
                            }
                        }
                    }
                    catch (CloudException ex)
                    {
                        // Cloud errors are rethrown as they are, before the handlers below can log
                        // and skip them.
                        throw ex;
                    }
                    catch (IOException ex)
                    {
                        String exMsg = ex.getMessage();

                        // A full disk is logged as an error and the item's change token is
                        // removed; other I/O errors are logged as a warning; either way the item
                        // is skipped.
                        if (exMsg != null && exMsg.contains("There is not enough space on the disk"))
                        {
                            String msg1 = ErrorMessages.instance.getMessage(
                                    "BACKUP_FILE_ERROR", profile.getLocale(),
                                    new Object[] {
                                            getItemName(pLocal),
                                            pLocal.getFullPath(),
                                            pLocal.getType()
                                    }
                            );
                            eventSender.fireLogErrorEvent(ErrorMessages.instance.getMessage(
                                    "MSG_WITH_REASON", profile.getLocale(),
                                    new Object[] { msg1, exMsg }
                            ));

                            // make sure to backup this file in next backup job
                            eventSender.fireRemoveChangeToken(pLocal.getFullPath());
                        }
                        else
                        {
                            String msg = "[BackupRequestTask.backupFile] " +
                                    ErrorMessages.instance.getMessage("UNEXPECTED_EXCEPTION",
                                                                      profile.getLocale()) +
                                    ": " + exMsg + ", " +
                                    ErrorMessages.instance.getMessage("MAIL", profile.getLocale()) +
                                    " = \"" + getItemName(pLocal) + "\", " +
                                    ErrorMessages.instance.getMessage("DESTINATION",
                                                                      profile.getLocale()) +
                                    " = \"" + targetDir + "\"";

                            eventSender.fireLogWarnEvent(msg);
                        }

                        return;
                    }
                    catch (Exception e)
                    {
                        // log a warning and skip the item on a "Null response"
                        String msg = e.getMessage();

                        if (msg != null && msg.contains("Null response"))
                        {
                            eventSender.fireLogWarnEvent("[BackupRequestTask.backupFile] Null response");
                            return;
                        }
                        else
                            throw e;
                    }
                }

                // The sizes found above replace pLocal's size and original size; updateFileStat is
                // called with false just before that change and with true just after it.
                backupStatUpdater.updateFileStat(pLocal, false);

                pLocal.setFileSize(fileSize);
                pLocal.setOriginalFileSize(fileSize);

                backupStatUpdater.updateFileStat(pLocal, true);
            }

            // Delta options depend on the backup set type, the item name, the block size and the
            // dedup settings; isBlockData is true unless the item uses shared blocks.
            int blockSize = getBlockSize();
            DeltaOptions deltaOptions = profile.getDeltaOptions(true, indexMetadata.getType(), pLocal.getName(), blockSize, indexMetadata.getDeduplicationSettings());
            boolean isBlockData = !pLocal.isUseSharedBlock();

            // Crypto is looked up by path and size through the session crypto cache; its key
            // string is stored in the uploaded copy below.
            Crypto crypto = indexMetadata.getCrypto(profile, sessionContext.cryptoCache, filePath, fileSize);
            if (("Cloud File".equals(backupType)) && (fileSize == 0))
            {
                // an empty cloud file is read from an empty stream
                userIS = indexMetadata.getUserInputStream(crypto, new ByteArrayInputStream(new byte[0]),
                    deltaOptions, pLocal, pLocal.getFullPath(), fileSize, null, deltaBlockSize, isUseEncryptedRAF, isBlockData, sessionContext.uploadContext);
            }
            else
            {
                // Both Office 365 Exchange Online and MAPI in EWS mode upload from preigsList; if
                // no stream was found, userIS stays null and the IOException below is thrown.
                if (("Office 365 Exchange Online".equals(backupType)) ||
                    (("Microsoft Exchange Mail (MAPI)".equals(backupType)) && ("EWS".equals(indexMetadata.getExchangeServerMailMode()))))
                {
                    if (preigsList != null)
                    {
                        // use the estimated file size of the item
                        long availableFileLength = BackupFile.getOffice365ItemEstimatedFileSize(fileSize);
                        userIS = indexMetadata.getUserInputStream(crypto, preigsList, deltaOptions, pLocal,
                                        pLocal.getFullPath(), availableFileLength, null, deltaBlockSize, isUseEncryptedRAF, isBlockData, sessionContext.uploadContext);

                        // Only ExchangeOnlineBackupMgr supplies file attributes; their
                        // last-modified time and size are stored in the uploaded copy below.
                        if (backupManager instanceof ExchangeOnlineBackupMgr)
                        {
                            fileAttr = backupManager.getFileAttribute(filePath);
                        }
                    }
                }
                else
                {
                    // Every other case, including Cloud File items of non-zero size, reads from
                    // filePath. It uses the item's ranges, any custom stream from the session, the
                    // crypto cache and the backup manager.
                    userIS = indexMetadata.getUserInputStream(filePath, isLocalFile, isEFSFile, crypto, fileSize, isUseEncryptedRAF,
                        sessionContext.getCustomInputStream(pLocal, deltaOptions),
                        null, pLocal.getRanges(), sessionContext.cryptoCache,
                    backupManager, deltaOptions, pLocal,
                    isBlockData, sessionContext.uploadContext
                    );
                }
            }

            if (userIS == null)
            {
                String msg = ErrorMessages.instance.getMessage("FAILED_TO_GET_INPUTSTREAM",
                                                               profile.getLocale(),
                                                               new Object[] { filePath }
                );

                throw new IOException(msg);
            }

            String keyEncryptKey = crypto.getKeyString();

            // The upload works on a copy of pLocal stamped with the current job, the crypto key
            // string, the "Current" marker and the delta block size; pLocal itself changes only by
            // the dedupe sizes copied back after upload.
            BackupFileLocal iFile = new BackupFileLocal(pLocal);
            iFile.setBackupJob(backupJob);
            iFile.setCrypto(keyEncryptKey);
            iFile.setInBackupJob("Current");
            iFile.setDeltaBlockSize(deltaBlockSize);

            // store the last modified time and size read from the item
            if (fileAttr != null)
            {
                iFile.setLastModified(Long.toString(fileAttr.getLastModified()));
                iFile.setActualOrgFileSize(Long.toString(fileAttr.getSize()));
            }

            if (StackTraceFormatter.debug)
            {
                eventSender.fireInfoEvent("[BackupRequestTask.Cloud.backupFile] Crypto for " + iFile.getFullPath() + " is " + keyEncryptKey);
            }

            iFile.setFullBackupJob(backupJob);

            // fire event
            String msgCat = "new".equals(currEvent.getCategory()) ?
                    "new" : "upd";

            // Any event category other than "new" is uploaded as "upd", and that string is also
            // passed on as the delta cache view.
            uploadFile(iFile.getFullPath(), iFile, userIS, currEvent, handler, msgCat);

            // Dedupe sizes are copied back only when the upload ends without cancellation.
            if (cancelled)
            {
                return;
            }

            // common meta data from iFile to pLocal
            pLocal.setDedupeDataSize(iFile.getDedupeDataSize());
            pLocal.setDedupeOriginalSize(iFile.getDedupeOriginalSize());
            pLocal.setActualCompressedFileSize(iFile.getActualCompressedFileSize());
        }
        catch (FileModifiedException rux)
        {
            // The count is checked before it is raised, so when the recursive backupFile call
            // below hits the error again, it takes this path and rethrows.
            if (reuploadCount > 0)
            {
                // already re-uploaded once, give up on this file
                eventSender.fireRemoveChangeToken(pLocal.getFullPath());
                throw rux;
            }

            reuploadCount++;

            // re-upload the file from a copy of it

            eventSender.fireLogHideInfoEvent("Re-Upload file, reason = " + rux.getMessage());

            // step 1 create a copy of the file
            String filePath = pLocal.getFilePath();
            File srcFile = new File(filePath);

            File workingDir = new File(indexMetadata.getWorkingDir(), indexMetadata.getID());
            // The copy's name is a name-based UUID of the path's UTF-8 bytes, so the same path
            // always maps to the same file name in the working directory.
            String tFileName = UUID.nameUUIDFromBytes(filePath.getBytes("UTF8")).toString();
            File tFile = new File(workingDir, tFileName);

            // step 2 copy the file
            FileUtil.copy(srcFile, tFile);

            // step 3 point file path to the copy
            pLocal.setFilePath(tFile.getAbsolutePath());
            // The size, the original size and the actual original size (as a string) are all taken
            // from the copy, so they match what will be read.
            long fileSize = tFile.length();

            pLocal.setFileSize(fileSize);
            pLocal.setOriginalFileSize(fileSize);
            pLocal.setActualOrgFileSize(Long.toString(fileSize));

            eventSender.fireLogHideInfoEvent(
                    "Copy " + srcFile.getAbsolutePath() + " (" + pLocal.getFileSize() + " bytes) to " +
                            tFile.getAbsolutePath() + " (" + fileSize + " bytes)"
            );

            // The recursive call uploads from the copy, and the copy is deleted afterwards whether
            // the call succeeds or throws.
            try
            {
                backupFile(currEvent, handler, pLocal, preigsList);
            }
            finally
            {
                FileUtil.delete(tFile);
            }
        }
        finally
        {
            // This runs after the catch block too, so the stream of the failed attempt is closed
            // only after the re-upload has finished.
            if (userIS != null)
            {
                userIS.close();
            }

            // clean up finalFile if a temporary file was being created
            if ((finalFile != null) && FileUtil.exists(finalFile))
            {
                FileUtil.delete(finalFile);
            }
        }
    }

    /**
     * Uploads a delta of pLocalFile as a new entry. When preigsList is given it is the delta
     * stream, and its size comes from pLocalFile; otherwise pCurrFile is read and its length is
     * used. Block-data items require a stream. The entry copies pLocalFile's metadata, with the
     * current job, pCrypto's key string and the caller's finalFileSize. The stream, including one
     * passed in, is closed in finally, so a passed-in stream belongs to this method once the
     * upload starts.
     */
    protected void backupDelta(File pCurrFile, BackupFileLocal pLocalFile, BackupFileHandler handler, long finalFileSize, UserInputStream preigsList, Crypto pCrypto)
            throws BackupException, IOException, InterruptedException
    {
        if (cancelled)
        {
            return;
        }

        int blockSize = getBlockSize();
        DeltaOptions deltaOptions = profile.getDeltaOptions(true, indexMetadata.getType(), pLocalFile.getFullPath(), blockSize, indexMetadata.getDeduplicationSettings());
        boolean isBlockData = !pLocalFile.isUseSharedBlock();

        // At this stage, the preigsList should not be null
        if (isBlockData && preigsList == null)
            throw new RuntimeException("[BackupRequestTask.backupDelta] Unexpected case to backup delta without delta stream");

        long fileSize = preigsList != null ? pLocalFile.getFileSize() : pCurrFile.length();

        // This value goes only to getUserInputStream; the entry below gets -1 for both the delta
        // count and the delta block size.
        int deltaBlockSize = 0;

        boolean isUseEncryptedRAF = indexMetadata.useEncryptedRAF();

        String fileName = getItemName(pLocalFile);
        String displayName = getDisplayName();
        FileEvent iFileObjectEvent = new FileEvent("upd", displayName, fileName, "", 0);

        String filePath = pCurrFile.getAbsolutePath();
        String content = pLocalFile.getFullPath();
        String processList = "Current";

        indexMetadata.getCrypto(profile, sessionContext.cryptoCache, filePath, fileSize);

        UserInputStream userIS = null;
        if (preigsList == null)
        {
            // on macOS, FILE backup sets are read through a plain FileInputStream
            if (MacUtil.isMac && "FILE".equals(indexMetadata.getType()))
            {
                userIS = indexMetadata.getUserInputStream(pCrypto, new FileInputStream(filePath),
                                                          deltaOptions,
                                                          pLocalFile, content,
                                                          fileSize, null, deltaBlockSize, isUseEncryptedRAF, isBlockData, sessionContext.uploadContext);
            }
            else
            {
                // Other platforms and types read pCurrFile as a local, non-EFS file, with empty
                // ranges, the session's custom stream and no backup manager.
                userIS = indexMetadata.getUserInputStream(filePath, true, false, pCrypto, fileSize, isUseEncryptedRAF,
                        sessionContext.getCustomInputStream(pLocalFile, deltaOptions),
                        null, "", sessionContext.cryptoCache,
                null, deltaOptions, pLocalFile,
                isBlockData, sessionContext.uploadContext);
            }
        }
        else userIS = preigsList;

        try
        {
            String keyEncryptKey = pCrypto.getKeyString();

            // The checksum, mail fields, permissions, file system object data and site, list and
            // item IDs come from pLocalFile. The job becomes the current job, both sizes become
            // fileSize, and the content path is passed twice.
            BackupFileLocal iDeltaFile = new BackupFileLocal(pLocalFile.getType(),
                                                             backupJob,
                                                             content,
                                                             pLocalFile.getLastModified(),
                                                             pLocalFile.getChecksum(),
                                                             keyEncryptKey,
                                                             false,
                                                             "400",
                                                             fileSize,
                                                             fileSize,
                                                             processList,
                                                             -1,
                                                             -1,
                                                             pLocalFile.getFullBackupJob(),
                                                             pLocalFile.getExMailId(),
                                                             pLocalFile.getExMailFrom(),
                                                             pLocalFile.getExMailTo(),
                                                             pLocalFile.getExMailSubject(),
                                                             pLocalFile.getExMailReceivedDate(),
                                                             pLocalFile.getExMailSentDate(),
                                                             pLocalFile.getExMailCCs(),
                                                             pLocalFile.getExMailBCCs(),
                                                             pLocalFile.getExMailClass(),
                                                             pLocalFile.getFilePermission(),
                                                             pLocalFile.getExtType(),
                                                             pLocalFile.getActualOrgFileSize(),
                                                             pLocalFile.getEncryptKey(),
                                                             pLocalFile.getDisplayName(),
                                                             content,
                                                             pLocalFile.getFileSystemObjectType(),
                                                             pLocalFile.getFileSystemObjectTargetPath(),
                                                             pLocalFile.getFileSystemObjectTargetCanonicalPath(),
                                                             pLocalFile.getFileSystemObjectTargetType(),
                                                             pLocalFile.getRanges(),
                                                             finalFileSize,
                                                             "",
                                                             null,
                                                             pLocalFile.getSiteID(),
                                                             pLocalFile.getListID(),
                                                             pLocalFile.getItemID(),
                                                             pLocalFile.getChangeToken(),
                                                             "",
                                                             pLocalFile.getPreview());

            iDeltaFile.setPreview(pLocalFile.getPreview());

            // the delta keeps the upload type of the original file
            iDeltaFile.setUploadType(pLocalFile.getUploadType());

            // The block sequence follows pLocalFile.isBlockData(), not the isBlockData local
            // above, which is computed from shared-block use.
            if (pLocalFile.isBlockData())
            {
                iDeltaFile.setBlockSeq(Integer.MAX_VALUE);
            }
            else
            {
                iDeltaFile.setBlockSeq(-1); // it is a file delta
            }

            // The shared-block flag is copied only when pLocalFile has a checksum file; otherwise
            // the entry keeps the value set by the constructor.
            if (pLocalFile.getChecksumFile() != null)
            {
                iDeltaFile.setUseSharedBlock(pLocalFile.isUseSharedBlock());
            }

            iDeltaFile.setIFDv3Migrated(pLocalFile.isIFDv3Migrated());

            // user delta
            uploadFile(content, iDeltaFile, userIS, iFileObjectEvent, handler, "upd");

            // common meta data
            pLocalFile.setDedupeDataSize(iDeltaFile.getDedupeDataSize());
            pLocalFile.setDedupeOriginalSize(iDeltaFile.getDedupeOriginalSize());
            pLocalFile.setActualCompressedFileSize(iDeltaFile.getActualCompressedFileSize());
        }
        finally
        {
            userIS.close();
        }
    }

    /**
     * Uploads a file from local disk as a new "DC" entry with no mail fields, a checksum of 0 and
     * the upload type of templateLocal. Its length is added to the new-file or update-file upload
     * size before the cancel check, so it is counted even when the task is cancelled. Categories
     * other than "new" and "upd" add nothing and upload as "upd".
     */
    protected void backupLocalFile(String content, File pCurrFile, FileEvent currEvent, String fullBackupJob, BackupFileHandler handler)
            throws BackupException, IOException
    {
        String msgCat = currEvent.getCategory();

        if ("new".equals(msgCat))
        {
            backupStatUpdater.addUploadSize(UploadType.NEW_FILE, pCurrFile.length());
        }
        else if ("upd".equals(msgCat))
        {
            backupStatUpdater.addUploadSize(UploadType.UPDATE_FILE, pCurrFile.length());
        }

        if (cancelled)
        {
            return;
        }

        final int checksum = 0;
        final String processList = "Current";

        long fileSize = pCurrFile.length();
        String filePath = pCurrFile.getAbsolutePath();

        // The stream is opened before the try and closed in finally; SizedInputStream pairs it
        // with the file length read just above.
        UserInputStream userIS = new SizedInputStream(FileStreamUtil.open(filePath, false), fileSize);

        try
        {
            String lastModified = Long.toString(pCurrFile.lastModified());
            String originalFileSize = Long.toString(fileSize);
            final int deltaBlockSize = -1;
            final int numberOfDeltaMade = -1;
            final String keyEncryptKey = "562949953429505";

            // A full backup job of "-1" is replaced by the current job; any other value is kept.
            if ("-1".equals(fullBackupJob))
            {
                fullBackupJob = backupJob;
            }

            BackupFileLocal iFile = new BackupFileLocal("DC",
                                                        backupJob,
                                                        content,
                                                        lastModified,
                                                        0L, // checksum will not be available
                                                        keyEncryptKey,
                                                        false,
                                                        "400",
                                                        pCurrFile.length(),
                                                        fileSize,
                                                        processList,
                                                        numberOfDeltaMade,
                                                        deltaBlockSize,
                                                        fullBackupJob,
                                                        "", // EmailID
                                                        "", // Message from
                                                        "", // Message To
                                                        "", // Message Subject
                                                        "", // Message Received Date
                                                        "", // Message Sent Date
                                                        "", // Message CCs
                                                        "", // Message BCCs
                                                        "", // Email class name
                                                        "", // File permission
                                                        "", // Extension type
                                                        originalFileSize,
                                                        "",
                                                        "",
                                                        pCurrFile.getAbsolutePath(),
                                                        "");

            iFile.setUploadType(templateLocal.getUploadType());
            // This is the same block sequence, Integer.MAX_VALUE, that backupDelta gives to
            // block-data entries.
            iFile.setBlockSeq(Integer.MAX_VALUE);

            uploadFile(content, iFile, userIS, currEvent, handler, "new".equals(msgCat) ? "new" : "upd");
        }
        finally
        {
            userIS.close();
        }
    }

    /**
     * Save a file entry (directory or file system object) to cloud storage
     */
    protected void backupFileEntry(FileEvent currEvent, BackupFileHandler handler, String deltaCacheIVNo)
            throws CloudException, BackupException
    {
        if (cancelled)
            return;

        // The entry is a copy of templateLocal marked as completed and stamped with the current
        // job as both job and full backup job, with delta count and delta block size set to -1.
        BackupFileLocal dirInfo = new BackupFileLocal(templateLocal);

        dirInfo.setBackupJob(backupJob);
        dirInfo.setInBackupJob("Current");
        dirInfo.setNumOfDeltaMade(-1);
        dirInfo.setDeltaBlockSize(-1);
        dirInfo.setFullBackupJob(backupJob);
        dirInfo.setCompleted(true);

        // File system objects get type "T" when their target type is 0, otherwise "F".
        if (dirInfo.isFileSystemObject())
        {
            dirInfo.setType((dirInfo.getFileSystemObjectTargetType() == 0) ?
                             "T" : "F");
        }

        String content = dirInfo.getFullPath();
        String fileName = getItemName(dirInfo);
        // A given event receives the item name; a null event is allowed.
        if (currEvent != null)
        {
            currEvent.fileName = fileName;
        }

        handler.prepare(dirInfo, indexMetadata, jobInfoFile, backupManager, profile.getLocale());

        try
        {
            DeltaOptions dOpt = profile.getDeltaOptions(true, indexMetadata.getType(), content, getBlockSize(), indexMetadata.getDeduplicationSettings());

            // No stream is passed for an entry; block delta is requested only when both delta and
            // block delta are enabled.
            uploadToCloud(
                "Current",
                content,
                dirInfo,
                null,
                backupJob,
                dirInfo.getType(),
                currEvent,
                deltaCache,
                false,
                (dOpt.isDeltaEnabled() && dOpt.isBlockDeltaEnabled()),
                deltaCacheIVNo
            );

            // Completion is recorded only after the upload returns; a checksum mismatch becomes a
            // BackupException carrying the path and the expected and actual values.
            backupStatUpdater.markCompleted(dirInfo);
        }
        catch (ChecksumMismatchException lux)
        {
            throw new BackupException(ErrorMessages.instance.getMessage("BS_DELTA_FILE_CHECKSUM_INCORRECT",
                                                                        profile.getLocale(),
                                                                        new Object[] {
                                                                                content,
                                                                                lux.getExpected(),
                                                                                lux.getActual()
                                                                        }
            ));
        }
    }

    /**
     * Shared upload step: it stamps pIFile with a fresh key and a null row ID, lets the handler
     * prepare and announce it, uploads through uploadToCloud and records statistics. Small files
     * report their read sizes once after upload; larger ones are reported by a background
     * CloudBackupStatUpdater during the upload. Afterwards it may log virtual-disk skip sizes,
     * replaces the original size for some SharePoint file types, and adds the read sizes to the
     * handler. deltaCacheView is passed as the delta cache IV argument.
     */
    private void uploadFile(String pContent, BackupFileLocal pIFile, UserInputStream userIS, FileEvent currEvent,
                            BackupFileHandler handler, String deltaCacheView)
            throws CloudException, BackupException
    {
        if (cancelled)
        {
            return;
        }

        pIFile.setKey(new BackupFileKey<>(backupJob, pIFile, false));

        // Reset the row ID before the file is uploaded
        pIFile.setRowID(null);

        handler.prepare(pIFile, indexMetadata, jobInfoFile, backupManager, profile.getLocale());
        handler.notifyStart(pIFile.getType(), getItemName(pIFile));
        BackupFileType.fromCode(pIFile.getType());
        boolean isUseSharedBlock = pIFile.isUseSharedBlock();
        DeltaOptions deltaOptions = profile.getDeltaOptions(true, indexMetadata.getType(), pContent, getBlockSize(), indexMetadata.getDeduplicationSettings());
        try
        {
            // Files under 5242880 bytes (5 × 1024 × 1024) are uploaded on this thread and reported
            // in one addReadSize call; a 1000-byte file, for example, adds its raw and total read
            // counts once and is then marked completed.
            if (pIFile.getFileSize() < 5242880L)
            {
                uploadToCloud("Current",
                              pContent,
                              pIFile,
                              userIS,
                              backupJob,
                              pIFile.getType(),
                              currEvent,
                              deltaCache,
                              isUseSharedBlock,
                              (deltaOptions.isDeltaEnabled() && deltaOptions.isBlockDeltaEnabled()),
                              deltaCacheView
                );
                backupStatUpdater.addReadSize(pIFile, userIS.getRawReadSize(), userIS.getTotalReadSize());
                backupStatUpdater.markCompleted(pIFile);
            }
            else
            {
                // update the statistics from a separate thread while a large file is uploaded
                CloudBackupStatUpdater statUpdater = new CloudBackupStatUpdater(userIS, backupStatUpdater, pIFile);
                String threadName = "[CloudBackupStatUpdater]" + pContent;
                // The thread joins the task's threadGroup and is a daemon, so it does not keep the
                // JVM running. stop() in finally ends it whether the upload succeeds or throws;
                // completion is marked in CloudBackupStatUpdater's afterStop, not here.
                Thread statUpdaterThread = new Thread(threadGroup, statUpdater, threadName);
                statUpdaterThread.setDaemon(true);
                statUpdaterThread.start();
                try
                {
                    uploadToCloud("Current",
                                  pContent,
                                  pIFile,
                                  userIS,
                                  backupJob,
                                  pIFile.getType(),
                                  currEvent,
                                  deltaCache,
                                  isUseSharedBlock,
                                  (deltaOptions.isDeltaEnabled() && deltaOptions.isBlockDeltaEnabled()),
                                  deltaCacheView
                    );
                }
                finally
                {
                    statUpdater.stop();
                }
            }

            if ((userIS instanceof VirtualDiskInputStream))
            {
                // Skip sizes are logged only when a skip option is on and the stream reports at
                // least one size other than -1.
                if (deltaOptions.isSkipUnusedDiskSpace() || deltaOptions.isSkipDeletedDiskData())
                {
                    long totalSkippedSize = ((VirtualDiskInputStream) userIS).getSkippedSize();
                    long totalAreaSize = ((VirtualDiskInputStream) userIS).getAreaSize();

                    if (totalSkippedSize != -1L || totalAreaSize != -1L)
                        eventSender.fireLogInfoEvent(ErrorMessages.instance.getMessage("SKIP_VIRTUAL_DISK_DATA", logModule, ByteConverter.toDisplaySize(totalSkippedSize), ByteConverter.toDisplaySize(totalAreaSize)));
                }
            }
        }
        catch (ChecksumMismatchException lux)
        {
            throw new BackupException(ErrorMessages.instance.getMessage("BS_DELTA_FILE_CHECKSUM_INCORRECT",
                                                                        profile.getLocale(),
                                                                        new Object[] {
                                                                                pContent,
                                                                                lux.getExpected(),
                                                                                lux.getActual()
                                                                        }
            ));
        }

        // A cancelled upload skips the size change and the transferred-size update below.
        if (cancelled)
        {
            return;
        }

        if (backupManager instanceof Office365SharePointOnlineBackupMgr)
        {
            // use the raw read size as the original file size
            String type = pIFile.getExtType();

            // Only raw and history file types get this change; other SharePoint types keep their
            // size.
            if ((Constant.FileType.RAW_FILE.name().equals(type)) ||
                 (Constant.FileType.HISTORY_FILE.name().equals(type)))
            {
                pIFile.setOriginalFileSize(userIS.getRawReadSize());
            }
        }

        // The handler takes the total read size first and the raw read size second.
        handler.addTransferredSize(userIS.getTotalReadSize(), userIS.getRawReadSize());
    }

    /**
     * Passes every argument through to BackupFileCloud.upload along with the task's transferCount.
     * The count is raised in finally, so each call, failed or not, moves it on by one: a call made
     * when transferCount is 4 passes 4 and leaves 5.
     */
    protected void uploadToCloud(String pVersionFolderName, String pCloudName, BackupFile pIFile,
                                 UserInputStream pUserIS, String pJobName, String pFileType,
                                 FileEvent pCurrEvent,
                                 IntegrityCounter pDedupEvent, boolean pUsingFixSizeBlock,
                                 boolean pUseBlockDelta, String deltaCacheIV)
            throws CloudException
    {
        try
        {
            cloudStorage.upload(pVersionFolderName,
                                         pCloudName,
                                         pIFile,
                                         pUserIS,
                                         pJobName,
                                         pFileType,
                                         pCurrEvent,
                                         pDedupEvent,
                                         pUsingFixSizeBlock,
                pUseBlockDelta,
                transferCount,
                deltaCacheIV
            );
        }
        finally
        {
            transferCount++;
        }
    }
}
