/*
 * Downloads one backed-up file from the server, decrypts it, writes it to a local file and then
 * finishes it in place. run() calls downloadFile() in a loop. downloadFile() opens the server
 * stream through openDownloadStream(), wraps it in a StreamDecryptor and copies it with
 * writeStream(). I/O failures are retried with a growing delay until a deadline, and key failures
 * ask for another encryption key through the shared RestoreContext (keyStore, dialog, eventLog).
 * After a good download, run() checks the checksum, trims fork files, sets the modified time,
 * merges SQL Server files and renames the local file to the target. Errors are kept in the failure
 * field rather than thrown to the caller.
 */
package com.ixdaria.obc.core.rset.file;

import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.microsoft.MSSQLBackupManager;
import com.ixdaria.afc.util.ForkSupport;
import com.ixdaria.afc.util.ListItem;
import com.ixdaria.afc.util.NameDecoder;
import com.ixdaria.afc.util.RegistryReader;
import com.ixdaria.afc.util.RestoreItem;
import com.ixdaria.afc.util.Sleeper;
import com.ixdaria.afc.vssdatabase.VSSDatabaseEvent;
import com.ixdaria.ani.util.UtilException;
import com.ixdaria.obc.core.DebugLog;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.action.cloud.CloudRestore;
import com.ixdaria.obc.core.bset.file.ExceptionUtil;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.alrero.backupcmd.AbstractAuthenticatedRequest;
import com.alrero.backupcmd.CmdAbortException;
import com.alrero.backupcmd.DecryptException;
import com.alrero.backupcmd.DestinationInfo;
import com.alrero.backupcmd.DialogResult;
import com.alrero.backupcmd.FileOutputs;
import com.ixdaria.afc.io.FileStreams;
import com.alrero.backupcmd.UrlCodec;
import com.alrero.backupcmd.ParamKeys;
import com.alrero.backupcmd.RestoreException;
import com.alrero.backupcmd.RetryingRequestSender;
import com.alrero.backupcmd.StreamDecryptor;
import com.alrero.cbs.VssRestorer;
import com.alrero.backupcmd.XmlNode;
import com.alrero.backupcmd.XmlTreeParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.zip.CRC32;

/**
 * Each instance restores a single file. As a ListItem it can be placed in a list and compared with
 * other workers through isUnder().
 */
public class FileRestoreWorker extends AbstractAuthenticatedRequest implements RestoreItem, RestoreTask
{
    private static String debugProperty;
    private static boolean debugEnabled;
    /**
     * Shared restore state: cancellation flag, event log, resources, key store, input dialog and
     * backup set. It is read and updated by every step of the download.
     */
    protected final RestoreContext task;
    private String serverUrl;
    private Sleeper stopSignal;
    protected RegistryReader session;
    /**
     * Holds -1 until the first retryable IOException in run(); from then on it is the absolute
     * time in milliseconds after which canRetry() returns false.
     */
    private long retryDeadline;
    private boolean aborted;
    private String pendingMessage;
    private RestoreFile restoreFile;
    private RestoreFileSet source;
    /**
     * Holds the backup job name of the file set, not the constructor's path argument. isUnder(),
     * getPath() and the warning messages use it.
     */
    private String path;
    private boolean mergeDelta;
    /**
     * Holds the constructor's path argument; it is shown in the progress log lines.
     */
    private String jobName;
    /**
     * The key currently used for decryption. When it is null, downloadFile() takes the default
     * from keyStore.get(null), and it is replaced when the server or the decryptor rejects it.
     */
    private String encryptKey;
    /**
     * Set once the user picks "skip all". From then on, key failures abort with CmdAbortException
     * and no prompt is shown.
     */
    private boolean skipAll;
    private File localFile;
    private boolean skipModifiedTime;
    private File targetFile;
    private Throwable failure;
    private DownloadFileSet fileSet;
    /**
     * The last key the user chose in the dialog; it is passed back to the next prompt.
     */
    private String lastKey;
    private Sleeper retrySleeper;
    /**
     * Milliseconds to wait before the next retry. It starts at 5000, doubles after each retry and
     * is capped at 30000.
     */
    private long retryDelay;
    /**
     * Value of TrackingInputStream.getChecksum() after the stream has been read to its end; run()
     * compares it with the stored checksum.
     */
    private long checksum;
    
    /**
     * mergeDelta stays false when the file set is null. onInit() runs last, so an override sees
     * every field already set.
     */
    public FileRestoreWorker(final RestoreContext task, final RestoreFile restoreFile, final RestoreFileSet restoreFileSetArg, final File localFileArg, final File targetFileArg, final String path, final boolean skipModifiedTimeArg) {
        super(task.getContext());
        this.stopSignal = new Sleeper();
        this.session = null;
        this.aborted = false;
        this.pendingMessage = null;
        this.encryptKey = null;
        this.lastKey = "";
        this.retrySleeper = new Sleeper();
        this.retryDelay = 5000L;
        this.checksum = 0L;
        this.task = task;
        this.restoreFile = restoreFile;
        this.source = restoreFileSetArg;
        this.path = restoreFileSetArg.getBackupJobName();
        this.fileSet = restoreFileSetArg.getFileSet();
        if (this.fileSet != null) {
            this.mergeDelta = this.fileSet.isMergeDelta();
        }
        this.localFile = localFileArg;
        this.targetFile = targetFileArg;
        this.skipModifiedTime = skipModifiedTimeArg;
        this.jobName = path;
        RegistryReader session;
        // The registry reader is only fetched when the request has a context.
        if (this.context != null) {
            session = ProjectInfo.getWindowsUtil();
        }
        else {
            session = null;
        }
        this.session = session;
        this.serverUrl = ProjectInfo.getProductType().getServerUrl();
        this.aborted = false;
        this.onInit();
    }
    
    /**
     * Walks the ancestors of this.path and returns true when one of them equals the other worker's
     * path. For example, "/a/b/c" against "/a" visits "/a/b" (starts with "/a", so it goes on) and
     * then "/a", which matches. Against "/x", the walk stops at "/a/b" and returns false. Items
     * that are not workers are never under.
     */
    public final boolean isUnder(final ListItem listItem) {
        if (listItem instanceof FileRestoreWorker) {
            final FileRestoreWorker fileRestoreWorker = (FileRestoreWorker)listItem;
            final String otherPath = fileRestoreWorker.path;
            for (String ancestor = NameDecoder.parent(this.path); ancestor != null; ancestor = NameDecoder.parent(ancestor)) {
                if (ancestor.equals(otherPath)) {
                    return true;
                }
                if (!ancestor.startsWith(otherPath) || ancestor.length() < otherPath.length()) {
                    break;
                }
            }
            return false;
        }
        return false;
    }
    
    /**
     * Marks the shared event log as cancelled and then cancels this worker's stop sleeper.
     */
    public final void cancel() {
        this.task.eventLog.setCancelled(null);
        this.stopSignal.cancel();
    }
    
    @Override
    public void run() {
        try {
            // The retry deadline is only set by the first I/O failure of this run, so later
            // failures do not extend it.
            this.retryDeadline = -1L;
            while (true) {
                try {
                    // On success, or on a swallowed RestoreException, control falls through to the
                    // cancel check and the post-download steps below.
                    this.downloadFile();
                }
                catch (RestoreException ex) {}
                catch (Exception e) {
                    final String message = e.getMessage();
                    boolean keyProblem = false;
                    // Treated as a wrong or missing key: a NotInGZIPFormatException, or an
                    // IOException whose message contains one of the key markers (the GZIP check
                    // ignores case). Such errors lead to a key prompt, not a retry.
                    if (e instanceof UtilException.NotInGZIPFormatException || (e instanceof IOException && message != null && (message.indexOf("NotInGZipFormat") != -1 || message.toLowerCase().indexOf("Not in GZIP format".toLowerCase()) != -1 || message.indexOf("IncorrectKey") != -1))) {
                        keyProblem = true;
                    }
                    if (!keyProblem) {
                        // StreamWriteException is an IOException, but it is rethrown at once, so
                        // failures writing to the local file are never retried.
                        if (e instanceof StreamWriteException) {
                            throw e;
                        }
                        if (e instanceof IOException) {
                            // I/O failures are retried until the deadline (1 minute in debug mode, 10 minutes otherwise)
                            if (this.retryDeadline == -1L) {
                                this.retryDeadline = System.currentTimeMillis() + (FileRestoreWorker.debugEnabled ? 60000 : 600000);
                            }
                            // Each retry logs the error, its localized text and the wait time,
                            // sleeps, and then restarts the download from the beginning.
                            if (!this.task.isCancelled() && this.canRetry()) {
                                final String localizedMessage = this.task.res.getMessage(e.getMessage());
                                this.task.eventLog.logError(message);
                                this.task.eventLog.logInfo(localizedMessage, "", -1);
                                final String retryNotice = this.task.res.getMessage("BS_RETRY_BLOCK", new Long(this.retryDelay / 1000L));
                                this.task.eventLog.logInfo(retryNotice, "", -1);
                                this.retrySleeper.sleep(this.retryDelay);
                                // the delay doubles after each attempt, up to 30 seconds
                                if (this.retryDelay != 30000L) {
                                    // Example sequence of waits: 5000, 10000, 20000, then 40000,
                                    // which is capped to 30000 and stays there.
                                    this.retryDelay <<= 1;
                                    if (this.retryDelay > 30000L) {
                                        this.retryDelay = 30000L;
                                    }
                                }
                                continue;
                            }
                            throw e;
                        }
                        throw e;
                    }
                    // The key store is asked for a key in place of the failed one. If it returns
                    // one, the download is retried with it and no prompt is shown.
                    this.encryptKey = this.task.keyStore.get(this.encryptKey);
                    if (this.encryptKey != null) {
                        continue;
                    }
                    if (this.skipAll) {
                        throw new CmdAbortException("");
                    }
                    String job = "";
                    // The job text, which openDownloadStream() builds from the server's job
                    // attribute, is only filled in for NeedMoreKeyException.
                    if (e instanceof UtilException.NeedMoreKeyException) {
                        job = e.getMessage();
                    }
                    final String name = this.source.getFileName();
                    final String lastKey = this.lastKey;
                    String choice;
                    if (this.skipAll) {
                        choice = "EncryptingKeyRequestDialogController.SKIP_ALL_TYPE";
                    }
                    else if (this.task.dialog == null) {
                        this.task.eventLog.logError("No Input Dialog Show");
                        choice = "EncryptingKeyRequestDialogController.SKIP_TYPE";
                    }
                    else {
                        // Blocks on the shared dialog. Its result and the typed key are then read
                        // back from the task.
                        this.task.promptKey(name, job, lastKey);
                        final DialogResult dialogResult = this.task.getDialogResult();
                        if (dialogResult == DialogResult.OK) {
                            choice = this.task.getSelectedAction();
                        }
                        else if (dialogResult == DialogResult.SKIP) {
                            choice = "EncryptingKeyRequestDialogController.SKIP_TYPE";
                        }
                        else if (dialogResult == DialogResult.SKIP_ALL) {
                            choice = "EncryptingKeyRequestDialogController.SKIP_ALL_TYPE";
                        }
                        else {
                            choice = "EncryptingKeyRequestDialogController.CANCEL_TYPE";
                        }
                    }
                    // CmdAbortException is not a RestoreException, so the outer catch records it
                    // as this worker's failure.
                    if ("EncryptingKeyRequestDialogController.SKIP_TYPE".equals(choice)) {
                        throw new CmdAbortException("");
                    }
                    if ("EncryptingKeyRequestDialogController.CANCEL_TYPE".equals(choice)) {
                        // Cancel ends the run with a key exception, and that exception becomes the
                        // recorded failure.
                        throw new UtilException.NotInGZIPFormatException((String)null);
                    }
                    if ("EncryptingKeyRequestDialogController.SKIP_ALL_TYPE".equals(choice)) {
                        this.skipAll = true;
                        throw new CmdAbortException("");
                    }
                    // Any other choice is the typed key. A new key is stored and used for the next
                    // attempt. A key already in the store is not re-added and encryptKey stays
                    // null here, so downloadFile() falls back to keyStore.get(null).
                    if (!this.task.keyStore.contains(choice)) {
                        this.task.keyStore.add(choice);
                        this.encryptKey = choice;
                    }
                    this.lastKey = choice;
                    continue;
                }
                // A cancel, including one swallowed as a RestoreException above, skips all
                // post-download steps.
                if (this.task.isCancelled()) {
                    final ObcRes res = this.task.res;
                    throw new RestoreException(res.getMessage("USER_INTERRUPTED"));
                }
                try {
                    // A stored value of 0 turns the check off. Example: a stored 123456 against a
                    // computed 654321 deletes the local file and throws an IOException. The catch
                    // below records it, and there is no retry.
                    final long stored = storedChecksum(this.restoreFile);
                    if (stored != 0L && stored != this.checksum) {
                        NameDecoder.delete(this.localFile);
                        throw new IOException(this.task.res.getMessage("RESTORE_FILE_SIZE_INCORRECT", this.path));
                    }
                    // The finishing steps only run when both files are set. A restore that streams
                    // into the source (localFile null) ends here.
                    if (this.localFile != null && this.targetFile != null) {
                        // When the target matches the backup set type, the target and its parent
                        // directory are deleted and nothing else is done.
                        if (DestinationInfo.matches(this.task.backupSet.getType(), this.targetFile)) {
                            this.targetFile.delete();
                            this.targetFile.getParentFile().delete();
                            return;
                        }
                        // Mac fork files are brought to their recorded actual size, either through
                        // the platform fork support or by truncating the local file when it is
                        // longer.
                        if (this.fileSet != null && "MAC_FORK_FILE".equals(this.fileSet.getExtType())) {
                            final long actualSize = this.fileSet.getActualSize();
                            final ForkSupport locationUtil;
                            if ((locationUtil = ProjectInfo.getLocationUtil()) != null && ForkSupport.enabled) {
                                if (DebugLog.debugEnabled) {
                                    DebugLog.logDebug("RestoreFileBackupSet set Fork", this.localFile.getAbsolutePath() + " " + actualSize);
                                }
                                locationUtil.setFork(this.localFile.getAbsolutePath(), actualSize);
                            }
                            else if (this.localFile.length() > actualSize) {
                                final RandomAccessFile randomAccessFile;
                                (randomAccessFile = new RandomAccessFile(this.localFile, "rw")).setLength(actualSize);
                                randomAccessFile.close();
                            }
                        }
                        // Copies the backed-up modification time onto the local file before any
                        // rename, so the time travels with the file.
                        if (!this.skipModifiedTime && this.fileSet != null) {
                            final Date lastModified = this.fileSet.getLastModified();
                            NameDecoder.setLastModified(this.localFile, lastModified.getTime());
                        }
                        // SQL Server files are merged before the rename, because
                        // handleSqlServerFile() may swap localFile for its temporary result.
                        if ("Microsoft SQL Server".equals(this.task.backupSet.getType()) && this.task.getOptions().isEnabled()) {
                            this.handleSqlServerFile();
                        }
                        if (this.needsRename()) {
                            // An existing target is removed first, so the rename can replace it.
                            // When the rename fails, the local copy is deleted and the error names
                            // both paths.
                            if (NameDecoder.exists(this.targetFile)) {
                                NameDecoder.delete(this.targetFile);
                            }
                            if (!NameDecoder.rename(this.localFile, this.targetFile)) {
                                NameDecoder.delete(this.localFile);
                                throw new IOException(this.task.res.getMessage(this.task.renameErrorKey, this.path, this.task.res.getMessage("UNABLE_TO_RENAME_FILE") + " from \"" + this.localFile.getAbsolutePath() + "\" to " + "\"" + this.targetFile.getAbsolutePath()));
                            }
                        }
                        else {
                            // When no rename is needed, the target becomes the local file, so
                            // onFileReady reports the path that really holds the data.
                            this.targetFile = this.localFile;
                        }
                        this.task.eventLog.onFileReady(this.targetFile.getAbsolutePath());
                        this.task.eventLog.logProgress(new Long(-1L), new Long(-1L), new Long(-1L));
                    }
                    return;
                }
                catch (Throwable t) {
                    // Only the first failure is kept. Later ones are still printed and logged.
                    if (this.failure == null) {
                        this.failure = t;
                    }
                    t.printStackTrace();
                    final String warning = "[Restorer.postRestoreTask.run] Path=" + this.path + " Throwable= " + t.getMessage();
                    this.task.eventLog.logWarning(warning);
                    this.task.eventLog.logInfo(this.task.res.getMessage("FAIL_TO_DELETE_FOR_SYNC"), t.getMessage(), -1);
                    // Errors in the finishing steps end the run without another download attempt.
                    return;
                }
            }
        }
        catch (RestoreException ex7) {}
        catch (Throwable t) {
            final String format = ExceptionUtil.format(t);
            final String warning = "[Restorer.run] Path=" + this.path + " Throwable= " + format;
            this.task.eventLog.logWarning(warning);
            // Errors that escape the loop, such as key aborts or I/O after the deadline, replace
            // any failure recorded earlier.
            this.failure = t;
        }
    }
    
    /**
     * Opens the download, decrypts it while copying it to the output, drains what is left of the
     * raw stream and then records its checksum. Both streams are closed on every path.
     */
    private void downloadFile() throws RestoreException {
        try {
            if (this.task.isCancelled()) {
                final ObcRes res = this.task.res;
                throw new RestoreException(res.getMessage("USER_INTERRUPTED"));
            }
            TrackingInputStream trackingInputStream = null;
            new Date(Long.parseLong(this.restoreFile.getLastModified()));
            final long fileSize = this.restoreFile.getFileSize();
            this.task.eventLog.logInfo(this.jobName, this.source.getFileName(), -1);
            // Without a chosen key, the key store's default is used; it may still be null, in
            // which case only the crypto setting is applied.
            if (this.encryptKey == null) {
                this.encryptKey = this.task.keyStore.get(null);
            }
            try {
                (trackingInputStream = this.openDownloadStream(this.task.restoreJob, this.restoreFile, this.mergeDelta, this.encryptKey)).beginTracking();
                final String crypto = this.restoreFile.getCrypto();
                final String key = this.encryptKey;
                final StreamDecryptor streamDecryptor;
                (streamDecryptor = new StreamDecryptor()).setCrypto(crypto);
                if (key != null) {
                    streamDecryptor.setKey(key);
                }
                // The decryptor reads from the tracking stream, so byte counts and the checksum
                // are taken on the data as it comes from the server.
                final InputStream restoreInputStream = streamDecryptor.wrap(trackingInputStream, 65536);
                try {
                    this.writeStream(restoreInputStream, this.source.getFileName(), this.jobName, trackingInputStream, fileSize);
                    // read the download to its end before taking its checksum
                    final byte[] buffer = new byte[64];
                    while (trackingInputStream.read(buffer) != -1) {}
                    this.checksum = trackingInputStream.getChecksum();
                }
                finally {
                    restoreInputStream.close();
                }
            }
            finally {
                if (trackingInputStream != null) {
                    trackingInputStream.close();
                }
            }
        }
        catch (Throwable thrown) {
            // Rethrows any Throwable unchanged, so checked errors such as IOException reach
            // run()'s handlers even though only RestoreException is declared.
            throw sneakyThrow(thrown);
        }
    }
    
    /**
     * fileSize is the expected file size used for the progress
     * percentage.
     */
    private void writeStream(final InputStream restoreInputStream, final String fileName, final String jobName, final TrackingInputStream trackingInputStream, final long fileSize) throws UtilException, RestoreException, IOException {
        // Copies the decrypted data in 64 KiB chunks to the output, reporting raw and decoded byte
        // counts and a progress percentage for each chunk. Local write errors are wrapped as
        // StreamWriteException.
        try {
            if (this.task.isCancelled()) {
                final ObcRes res = this.task.res;
                throw new RestoreException(res.getMessage("USER_INTERRUPTED"));
            }
            // Stays 1 until the first read returns. This lets a decryption failure on the very
            // first chunk be told apart from later corruption.
            int firstRead = 1;
            final CRC32 crc32;
            (crc32 = new CRC32()).update(fileName.getBytes());
            this.task.eventLog.logInfo(jobName, fileName, -1);
            long lastBytesRead = 0L;
            // Opened before the loop and closed on every exit path below.
            final OutputStream out = this.openOutputStream();
            copyLoop: {
                try {
                    final byte[] buffer = new byte[65536];
                    while (true) {
                        // On cancel, the source is told to restore its entry or abort. A
                        // RestoreException follows if the task is still cancelled; otherwise an
                        // IOException with no message is thrown.
                        if (this.task.isCancelled()) {
                            if (this.source instanceof RestoreTarTask) {
                                ((RestoreTarTask)this.source).restoreEntry();
                            }
                            if (this.source instanceof CommitTarget) {
                                ((CommitTarget)this.source).abort();
                            }
                            if (this.task.isCancelled()) {
                                final ObcRes res2 = this.task.res;
                                throw new RestoreException(res2.getMessage("USER_INTERRUPTED"));
                            }
                            throw new IOException((String)null);
                        }
                        try {
                            final int count = restoreInputStream.read(buffer, 0, 65536);
                            firstRead = 0;
                            if (count == -1) {
                                // End of stream. The task is only told the file is finished when
                                // there is a target file.
                                if (this.targetFile != null) {
                                    this.task.finishFile(true, true, 0L, 0L);
                                }
                                break copyLoop;
                            }
                            final long bytesRead;
                            // rawBytes is the number of server bytes consumed for this chunk. For
                            // example, 70000 tracked after a previous 0 reports 70000 raw bytes
                            // next to the decoded count.
                            final long rawBytes = (bytesRead = trackingInputStream.getBytesRead()) - lastBytesRead;
                            this.task.reportBytes(rawBytes, count);
                            lastBytesRead = bytesRead;
                            try {
                                out.write(buffer, 0, count);
                            }
                            catch (IOException ex2) {
                                // Wrapping the error marks it as a local write failure, which
                                // run() rethrows instead of retrying.
                                throw new StreamWriteException(ex2.getMessage());
                            }
                            final long scaledBytes = bytesRead * 100L;
                            // The percentage uses raw bytes against the expected size. For
                            // example, 32768 of 131072 gives 25.
                            final long percent = scaledBytes / fileSize;
                            this.task.eventLog.logInfo(jobName, fileName, (int)percent);
                        }
                        catch (Exception ex) {
                            // A failed chunk removes the partial local file before the error is
                            // passed on.
                            if (this.localFile != null && this.localFile.exists()) {
                                this.localFile.delete();
                            }
                            // a decryption failure on the first read means the key does not fit
                            if (firstRead != 0 && ex instanceof DecryptException) {
                                throw new UtilException.NotInGZIPFormatException(ex.getMessage());
                            }
                            if (DebugLog.debugEnabled) {
                                DebugLog.logDebugFiltered("Restorer", "saveFile RestoreOutputStream", ex.getMessage());
                            }
                            throw ex;
                        }
                    }
                }
                catch (Throwable t) {
                    try {
                        // If closing fails during error handling, a StreamWriteException replaces
                        // the original error.
                        out.close();
                    }
                    catch (IOException ex3) {
                        throw new StreamWriteException(ex3.getMessage());
                    }
                    throw t;
                }
            }
            try {
                out.close();
                return;
            }
            catch (IOException ex4) {
                throw new StreamWriteException(ex4.getMessage());
            }
        }
        catch (IOException ex5) {
            // Any I/O error removes the partial file. A plain "NotInGZipFormat" message becomes
            // the key exception, so run() prompts for a key.
            if (this.localFile != null && this.localFile.exists()) {
                this.localFile.delete();
            }
            if ("NotInGZipFormat".equals(ex5.getMessage())) {
                throw new UtilException.NotInGZIPFormatException();
            }
            throw ex5;
        }
    }
    
    /**
     * restoreJob is sent as RJOB, and encryptKey is the current encryption key.
     */
    protected TrackingInputStream openDownloadStream(final String restoreJob, final RestoreFile restoreFile, final boolean mergeDelta, final String encryptKey) {
        // Sends the login, restore job, backup set, paths and type as request parameters to
        // restoreFile.do through RetryingRequestSender. It then reads a two-byte status: "00"
        // means file data follows, and "01" means an XML error reply follows.
        try {
            final String canonicalPath = restoreFile.getCanonicalPath();
            final String inBackupJob = restoreFile.getInBackupJob();
            final String type = restoreFile.getType();
            final String backupJob = restoreFile.getBackupJob();
            final String login = this.context.getProfile().getLoginName();
            final String password = this.context.getProfile().getPassword();
            final HashMap<String, Object> hashMap;
            (hashMap = new HashMap<String, Object>()).put("LOGIN", login);
            hashMap.put("RJOB", restoreJob);
            hashMap.put("PWD", password);
            hashMap.put("BSET", this.task.backupSet.getId());
            hashMap.put("BJOB", inBackupJob);
            hashMap.put("PATH", canonicalPath);
            hashMap.put("TYPE", type);
            hashMap.put("DJOB", backupJob);
            // With merge delta, every stored key is sent as ENCRYPT_KEY0, ENCRYPT_KEY1 and so on,
            // plus the current key as ENCRYPT_KEY. Two stored keys give ENCRYPT_KEY0 and
            // ENCRYPT_KEY1.
            if (mergeDelta) {
                hashMap.put("MERGE_DELTA", "Y");
                final ArrayList all = this.task.keyStore.getAll();
                for (int i = 0; i < all.size(); ++i) {
                    final KeyEntry keyEntry = (KeyEntry)all.get(i);
                    hashMap.put(new StringBuffer("ENCRYPT_KEY").append(i).toString(), keyEntry.getKey());
                }
                if (encryptKey != null) {
                    hashMap.put("ENCRYPT_KEY", encryptKey);
                }
            }
            DebugLog.logDebug("Restorer", login);
            // The login is URL-encoded into the query as well as sent in the parameters.
            final String url = new StringBuffer().append(this.serverUrl).append("restoreFile.do?u=").append(UrlCodec.encode(login)).toString();
            final RetryingRequestSender retryingRequestSender = new RetryingRequestSender(this, url, hashMap);
            DebugLog.logDebug("Restorer", url);
            final InputStream openWithRetry = retryingRequestSender.openWithRetry(this.task);
            final TrackingInputStream trackingInputStream = new TrackingInputStream(openWithRetry);
            final byte[] array = new byte[2];
            trackingInputStream.read(array, 0, 2);
            final String status = new String(array, "UTF8");
            if ("00".equals(status)) {
                return trackingInputStream;
            }
            if ("01".equals(status)) {
                // The reply's first child must be a Reply element, and its first child carries the
                // error type or text.
                final XmlNode root = XmlTreeParser.parse(trackingInputStream);
                final XmlNode replyNode;
                XmlTreeParser.checkTag(replyNode = (XmlNode)root.children().nextElement(), "Reply");
                final XmlNode xmlNode = (XmlNode)replyNode.children().nextElement();
                trackingInputStream.close();
                final String errorType;
                // A NotInGZipFormat reply marked as a wrong key removes that key from the store.
                // With a job attribute it becomes NeedMoreKeyException carrying the job message;
                // otherwise it becomes NotInGZIPFormatException. Both lead to a key prompt in
                // run().
                if ((errorType = xmlNode.getAttribute(ParamKeys.KEY_TYPE)) != null && errorType.equals("NotInGZipFormat")) {
                    final String job = xmlNode.getAttribute(ParamKeys.KEY_JOB);
                    final boolean wrongKey;
                    if (wrongKey = ParamKeys.VALUE_TRUE.equals(xmlNode.getAttribute(ParamKeys.KEY_WRONG_KEY))) {
                        this.task.keyStore.remove(encryptKey);
                    }
                    if (job != null) {
                        final String jobMessage = this.task.res.getMessage("BS_BACKUPJOB", job);
                        throw new UtilException.NeedMoreKeyException(jobMessage);
                    }
                    throw new UtilException.NotInGZIPFormatException("");
                }
                else {
                    // Other server errors are thrown as a plain Exception, not an IOException, so
                    // run() does not retry them.
                    String errorMessage;
                    if ((errorMessage = xmlNode.getText()) == null) {
                        errorMessage = new StringBuffer("[Restorer.getDownloadInputStream] Unable to obtain DownloadInputStream from OBS. sStatus=").append(status).toString();
                    }
                    throw new Exception(errorMessage);
                }
            }
            else {
                // Any other status is an IOException, which run() retries until the deadline.
                trackingInputStream.close();
                throw new IOException(new StringBuffer("[Restorer.getDownloadInputStream] Unable to obtain DownloadInputStream from OBS. sStatus=").append(status).toString());
            }
        }
        catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
    
    /** The stored CRC-32 of the version's data (a decimal number in the index); 0 when none is recorded. */
    private static long storedChecksum(final RestoreFile restoreFile) {
        // For example, "12345" gives 12345, while null or text with non-digits gives 0 and turns
        // the check off.
        final String checkSum = restoreFile.getCheckSum();
        return checkSum == null || !checkSum.matches("[0-9]{1,19}") ? 0L : Long.parseLong(checkSum);
    }
    
    public final String getRequestType() {
        return null;
    }
    
    /**
     * Hook for subclasses, called at the end of the constructor; by default it does nothing.
     */
    protected void onInit() {
    }
    
    /**
     * True while the current time is at or before the deadline that run() set at the first I/O
     * failure.
     */
    protected boolean canRetry() {
        if (System.currentTimeMillis() <= this.retryDeadline) {
            return true;
        }
        return false;
    }
    
    /**
     * No rename is needed when the two files are the same. It is also skipped when a ShareEntry in
     * the shared list uses this local file as its source; that entry is given the target instead.
     */
    private boolean needsRename() {
        if (this.targetFile.equals(this.localFile)) {
            return false;
        }
        final List list = this.task.listProvider.getList();
        for (final Iterator iterator = list.iterator(); iterator.hasNext();) {
            final ListItem listItem = (ListItem)iterator.next();
            if (listItem instanceof ShareEntry) {
                final ShareEntry shareEntry = (ShareEntry)listItem;
                if (this.localFile.equals(shareEntry.getSourceFile())) {
                    shareEntry.setTargetFile(this.targetFile);
                    return false;
                }
            }
        }
        return true;
    }
    
    // Applies the restored file onto the matching .mdf file and replaces the local file with the result
    private void handleSqlServerFile() throws Exception {
        // Only targets ending with the SQL Server backup suffix are handled; all other files are
        // left as they are.
        final String absolutePath = this.targetFile.getAbsolutePath();
        if (absolutePath.endsWith(MSSQLBackupManager.FILE_SUFFIX)) {
            // The temporary file sits next to the target. When this method returns normally, it
            // holds the merged result and becomes the new localFile.
            final File tempFile = new File(this.targetFile + ".tmp");
            try {
                final String parentPath = NameDecoder.parent(absolutePath);
                final CloudRestore cloudRestore = this.task.cloudContext.getCloudRestore();
                // Lists the files next to this one in the backup and picks the first whose path
                // ends with .mdf, ignoring case.
                final Collection restoreFiles = cloudRestore.listRestoreFiles(this.task.cloudContext, this.restoreFile.getParent(), "", "", "");
                for (final Iterator iterator = restoreFiles.iterator(); iterator.hasNext();) {
                    final RestoreFile mdfEntry = (RestoreFile)iterator.next();
                    if (!mdfEntry.getFullPath().toUpperCase().endsWith(".mdf".toUpperCase())) {
                        continue;
                    }
                    final File mdfFile = new File(parentPath, mdfEntry.getName());
                    // An .mdf already present locally is copied. Otherwise it is downloaded with
                    // CdpRunner and then moved into the temporary file.
                    if (NameDecoder.exists(mdfFile)) {
                        NameDecoder.copy(mdfFile, tempFile);
                    }
                    else {
                        final DownloadFileSet downloadFileSet;
                        (downloadFileSet = new DownloadFileSet()).set(mdfEntry);
                        downloadFileSet.addFile(mdfEntry);
                        new CdpRunner(this.task, downloadFileSet, mdfFile, "", null, null).execute();
                        NameDecoder.rename(mdfFile, tempFile);
                    }
                    break;
                }
                // Applies the downloaded local file onto the temporary .mdf copy.
                new VssRestorer(this.task.cloudContext, new VssRestoreLocation(RestoreLocation.RAW, parentPath, tempFile.getName()), parentPath, parentPath, new VSSDatabaseEvent()).restoreFile("", this.localFile.getAbsolutePath(), tempFile);
            }
            finally {
                // The downloaded local file is deleted even when the merge fails; the exception
                // then reaches run()'s catch.
                NameDecoder.delete(this.localFile);
            }
            this.localFile = tempFile;
        }
    }
    
    @Override
    public final String getPath() {
        return this.path;
    }
    
    /**
     * Chooses the sink: an EFS stream for EFS files, the source's own stream when there is no
     * local file, and otherwise a file opened with the original size. Any opening error is
     * rethrown as UtilException with the same message.
     */
    private OutputStream openOutputStream() throws UtilException {
        final long originalFileSize = this.restoreFile.getOriginalFileSize();
        try {
            OutputStream out;
            if (BackupFileLocal.isEFSFile(this.restoreFile.getFileSystemObjectType())) {
                out = FileStreams.openEfsStream(this.localFile.getAbsolutePath());
            }
            else if (this.localFile == null) {
                out = this.source.openOutputStream();
            }
            else {
                out = FileOutputs.open(this.localFile.getPath(), 167772160, false, 65536, originalFileSize);
            }
            return out;
        }
        catch (Exception ex) {
            throw new UtilException(ex.getMessage());
        }
    }
    
    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The RuntimeException return type lets callers write "throw sneakyThrow(t)", so the
        // compiler sees that the method never returns.
        throw (T)thrown;
    }
    
    static {
        // Read once when the class loads. When set to "true", the retry deadline is shortened to
        // one minute.
        FileRestoreWorker.debugProperty = System.getProperty("com.ixdaria.obc.core.rpc.SendRequestHandler.debug");
        FileRestoreWorker.debugEnabled = "true".equalsIgnoreCase(FileRestoreWorker.debugProperty);
    }
}
