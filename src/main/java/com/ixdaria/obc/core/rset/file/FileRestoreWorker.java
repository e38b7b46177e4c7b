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
 * Downloads one backed-up file, decrypts it into a local file, then checks it and moves it into
 * place. Wrong-key errors lead to trying or prompting for another key, and other I/O errors are
 * retried with a growing delay.
 */
public class FileRestoreWorker extends AbstractAuthenticatedRequest implements RestoreItem, RestoreTask
{
    private static String debugProperty;
    private static boolean debugEnabled;
    protected final RestoreContext task;
    private String serverUrl;
    private Sleeper stopSignal;
    protected RegistryReader session;
    private long retryDeadline;
    private boolean aborted;
    private String pendingMessage;
    private RestoreFile restoreFile;
    private RestoreFileSet source;
    private String path;
    private boolean mergeDelta;
    private String jobName;
    private String encryptKey;
    private boolean skipAll;
    private File localFile;
    private boolean skipModifiedTime;
    private File targetFile;
    private Throwable failure;
    private DownloadFileSet fileSet;
    private String lastKey;
    private Sleeper retrySleeper;
    private long retryDelay;
    private long checksum;
    
    /**
     * The path field takes the backup job name of the file set, while jobName takes the path
     * argument. mergeDelta stays false when the file set has none.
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
     * True when one of this worker's ancestor paths equals the other worker's path. A path is
     * never under itself because the walk starts at the parent. The walk stops once the ancestor
     * no longer starts with the other path. Example: "/a/b/c" is under "/a" via "/a/b" then "/a".
     */
    public final boolean isUnder(final ListItem listItem) {
        if (listItem instanceof FileRestoreWorker) {
            final FileRestoreWorker fileRestoreWorker = (FileRestoreWorker)listItem;
            final String path = fileRestoreWorker.path;
            for (String s = NameDecoder.parent(this.path); s != null; s = NameDecoder.parent(s)) {
                if (s.equals(path)) {
                    return true;
                }
                if (!s.startsWith(path) || s.length() < path.length()) {
                    break;
                }
            }
            return false;
        }
        return false;
    }
    
    /**
     * Marks the event log cancelled and wakes anything waiting on the stop sleeper.
     */
    public final void cancel() {
        this.task.eventLog.setCancelled(null);
        this.stopSignal.cancel();
    }
    
    @Override
    public void run() {
        try {
            final FileRestoreWorker fileRestoreWorker = this;
            // The retry window opens at the first I/O failure and is never reset during this run,
            // so it spans every later attempt.
            fileRestoreWorker.retryDeadline = -1L;
            while (true) {
                try {
                    fileRestoreWorker.downloadFile();
                }
                catch (RestoreException ex) {}
                catch (Exception ex2) {
                    final Exception e = ex2;
                    final String message = e.getMessage();
                    boolean b = false;
                    // Key problems are recognised by type or by message text. They lead to a key
                    // change rather than a timed retry.
                    if (e instanceof UtilException.NotInGZIPFormatException || (e instanceof IOException && message != null && (message.indexOf("NotInGZipFormat") != -1 || message.toLowerCase().indexOf("Not in GZIP format".toLowerCase()) != -1 || message.indexOf("IncorrectKey") != -1))) {
                        b = true;
                    }
                    if (!b) {
                        // A local write failure is an IOException but is not retried, because
                        // downloading again would not help.
                        if (e instanceof StreamWriteException) {
                            throw e;
                        }
                        if (e instanceof IOException) {
                            // I/O failures are retried until the deadline (1 minute in debug mode, 10 minutes otherwise)
                            if (fileRestoreWorker.retryDeadline == -1L) {
                                fileRestoreWorker.retryDeadline = System.currentTimeMillis() + (FileRestoreWorker.debugEnabled ? 60000 : 600000);
                            }
                            if (!fileRestoreWorker.task.isCancelled() && fileRestoreWorker.canRetry()) {
                                final String message2 = fileRestoreWorker.task.res.getMessage(e.getMessage());
                                fileRestoreWorker.task.eventLog.logError(message);
                                fileRestoreWorker.task.eventLog.logInfo(message2, "", -1);
                                final String obs_RETRY_BLOCK = fileRestoreWorker.task.res.getMessage("BS_RETRY_BLOCK", new Long(fileRestoreWorker.retryDelay / 1000L));
                                fileRestoreWorker.task.eventLog.logInfo(obs_RETRY_BLOCK, "", -1);
                                fileRestoreWorker.retrySleeper.sleep(fileRestoreWorker.retryDelay);
                                // the delay doubles after each attempt, up to 30 seconds
                                if (fileRestoreWorker.retryDelay != 30000L) {
                                    fileRestoreWorker.retryDelay <<= 1;
                                    if (fileRestoreWorker.retryDelay > 30000L) {
                                        fileRestoreWorker.retryDelay = 30000L;
                                    }
                                }
                                continue;
                            }
                            throw e;
                        }
                        throw e;
                    }
                    // A non-null key from the key store triggers another attempt with that key
                    // without prompting.
                    fileRestoreWorker.encryptKey = fileRestoreWorker.task.keyStore.get(fileRestoreWorker.encryptKey);
                    if (fileRestoreWorker.encryptKey != null) {
                        continue;
                    }
                    // Once "skip all" was chosen, later key failures abort at once without a
                    // prompt.
                    if (fileRestoreWorker.skipAll) {
                        throw new CmdAbortException("");
                    }
                    String remainingKeySize = "";
                    // The message of NeedMoreKeyException names the backup job whose key is
                    // needed, and it is shown in the prompt.
                    if (e instanceof UtilException.NeedMoreKeyException) {
                        remainingKeySize = e.getMessage();
                    }
                    final String name = fileRestoreWorker.source.getFileName();
                    final String lastKey = fileRestoreWorker.lastKey;
                    final String s = remainingKeySize;
                    final String s2 = name;
                    final FileRestoreWorker fileRestoreWorker2 = fileRestoreWorker;
                    String s3;
                    if (fileRestoreWorker2.skipAll) {
                        s3 = "EncryptingKeyRequestDialogController.SKIP_ALL_TYPE";
                    }
                    else if (fileRestoreWorker2.task.dialog == null) {
                        fileRestoreWorker2.task.eventLog.logError("No Input Dialog Show");
                        s3 = "EncryptingKeyRequestDialogController.SKIP_TYPE";
                    }
                    else {
                        fileRestoreWorker2.task.promptKey(s2, s, lastKey);
                        final DialogResult dialogResult = fileRestoreWorker2.task.getDialogResult();
                        if (dialogResult == DialogResult.OK) {
                            s3 = fileRestoreWorker2.task.getSelectedAction();
                        }
                        else if (dialogResult == DialogResult.SKIP) {
                            s3 = "EncryptingKeyRequestDialogController.SKIP_TYPE";
                        }
                        else if (dialogResult == DialogResult.SKIP_ALL) {
                            s3 = "EncryptingKeyRequestDialogController.SKIP_ALL_TYPE";
                        }
                        else {
                            s3 = "EncryptingKeyRequestDialogController.CANCEL_TYPE";
                        }
                    }
                    final String s6 = s3;
                    if ("EncryptingKeyRequestDialogController.SKIP_TYPE".equals(s6)) {
                        throw new CmdAbortException("");
                    }
                    if ("EncryptingKeyRequestDialogController.CANCEL_TYPE".equals(s6)) {
                        // Cancel at the key prompt surfaces as a format error, which the outer
                        // handler records as this worker's failure.
                        throw new UtilException.NotInGZIPFormatException((String)null);
                    }
                    if ("EncryptingKeyRequestDialogController.SKIP_ALL_TYPE".equals(s6)) {
                        fileRestoreWorker.skipAll = true;
                        throw new CmdAbortException("");
                    }
                    // A newly entered key is added to the shared key store and used on the next
                    // attempt. lastKey is passed to the next prompt.
                    if (!fileRestoreWorker.task.keyStore.contains(s6)) {
                        fileRestoreWorker.task.keyStore.add(s6);
                        fileRestoreWorker.encryptKey = s6;
                    }
                    fileRestoreWorker.lastKey = s6;
                    continue;
                }
                final FileRestoreWorker fileRestoreWorker3 = this;
                if (fileRestoreWorker3.task.isCancelled()) {
                    final ObcRes res = fileRestoreWorker3.task.res;
                    throw new RestoreException(res.getMessage("USER_INTERRUPTED"));
                }
                try {
                    // A stored checksum of 0 means no check is made. On a mismatch the local file
                    // is removed.
                    final long stored = storedChecksum(fileRestoreWorker3.restoreFile);
                    if (stored != 0L && stored != fileRestoreWorker3.checksum) {
                        NameDecoder.delete(fileRestoreWorker3.localFile);
                        throw new IOException(fileRestoreWorker3.task.res.getMessage("RESTORE_FILE_SIZE_INCORRECT", fileRestoreWorker3.path));
                    }
                    if (fileRestoreWorker3.localFile != null && fileRestoreWorker3.targetFile != null) {
                        if (DestinationInfo.matches(fileRestoreWorker3.task.backupSet.getType(), fileRestoreWorker3.targetFile)) {
                            fileRestoreWorker3.targetFile.delete();
                            fileRestoreWorker3.targetFile.getParentFile().delete();
                            return;
                        }
                        final FileRestoreWorker fileRestoreWorker5 = fileRestoreWorker3;
                        // Fork files are cut back to their actual size, through fork support when
                        // it is enabled, or otherwise by truncating a longer file.
                        if (fileRestoreWorker5.fileSet != null && "MAC_FORK_FILE".equals(fileRestoreWorker5.fileSet.getExtType())) {
                            final long actualSize = fileRestoreWorker5.fileSet.getActualSize();
                            final ForkSupport locationUtil;
                            if ((locationUtil = ProjectInfo.getLocationUtil()) != null && ForkSupport.enabled) {
                                if (DebugLog.debugEnabled) {
                                    DebugLog.logDebug("RestoreFileBackupSet set Fork", fileRestoreWorker5.localFile.getAbsolutePath() + " " + actualSize);
                                }
                                locationUtil.setFork(fileRestoreWorker5.localFile.getAbsolutePath(), actualSize);
                            }
                            else if (fileRestoreWorker5.localFile.length() > actualSize) {
                                final RandomAccessFile randomAccessFile;
                                (randomAccessFile = new RandomAccessFile(fileRestoreWorker5.localFile, "rw")).setLength(actualSize);
                                randomAccessFile.close();
                            }
                        }
                        // The time is set on the local file before it is moved to the target.
                        if (!fileRestoreWorker5.skipModifiedTime && fileRestoreWorker5.fileSet != null) {
                            final Date lastModified = fileRestoreWorker5.fileSet.getLastModified();
                            NameDecoder.setLastModified(fileRestoreWorker5.localFile, lastModified.getTime());
                        }
                        // This runs before the rename because it replaces localFile with a new
                        // temporary file.
                        if ("Microsoft SQL Server".equals(fileRestoreWorker3.task.backupSet.getType()) && fileRestoreWorker3.task.getOptions().isEnabled()) {
                            fileRestoreWorker3.handleSqlServerFile();
                        }
                        if (fileRestoreWorker3.needsRename()) {
                            // Any existing target is removed first so the rename can take its
                            // place.
                            if (NameDecoder.exists(fileRestoreWorker3.targetFile)) {
                                NameDecoder.delete(fileRestoreWorker3.targetFile);
                            }
                            if (!NameDecoder.rename(fileRestoreWorker3.localFile, fileRestoreWorker3.targetFile)) {
                                NameDecoder.delete(fileRestoreWorker3.localFile);
                                throw new IOException(fileRestoreWorker3.task.res.getMessage(fileRestoreWorker3.task.renameErrorKey, fileRestoreWorker3.path, fileRestoreWorker3.task.res.getMessage("UNABLE_TO_RENAME_FILE") + " from \"" + fileRestoreWorker3.localFile.getAbsolutePath() + "\" to " + "\"" + fileRestoreWorker3.targetFile.getAbsolutePath()));
                            }
                        }
                        else {
                            // With no rename, the ready event reports the local file itself.
                            fileRestoreWorker3.targetFile = fileRestoreWorker3.localFile;
                        }
                        fileRestoreWorker3.task.eventLog.onFileReady(fileRestoreWorker3.targetFile.getAbsolutePath());
                        fileRestoreWorker3.task.eventLog.logProgress(new Long(-1L), new Long(-1L), new Long(-1L));
                    }
                    return;
                }
                catch (Throwable t) {
                    if (fileRestoreWorker3.failure == null) {
                        fileRestoreWorker3.failure = t;
                    }
                    t.printStackTrace();
                    final String s7 = "[Restorer.postRestoreTask.run] Path=" + fileRestoreWorker3.path + " Throwable= " + t.getMessage();
                    fileRestoreWorker3.task.eventLog.logWarning(s7);
                    fileRestoreWorker3.task.eventLog.logInfo(fileRestoreWorker3.task.res.getMessage("FAIL_TO_DELETE_FOR_SYNC"), t.getMessage(), -1);
                    return;
                }
            }
        }
        catch (RestoreException ex7) {}
        catch (Throwable t2) {
            final Throwable t3 = t2;
            final String format = ExceptionUtil.format(t3);
            final String s8 = "[Restorer.run] Path=" + this.path + " Throwable= " + format;
            this.task.eventLog.logWarning(s8);
            this.failure = t3;
        }
    }
    
    private void downloadFile() throws RestoreException {
        try {
            if (this.task.isCancelled()) {
                final ObcRes res = this.task.res;
                throw new RestoreException(res.getMessage("USER_INTERRUPTED"));
            }
            TrackingInputStream trackingInputStream = null;
            // A non-numeric modified time fails here before anything is downloaded.
            new Date(Long.parseLong(this.restoreFile.getLastModified()));
            final long fileSize = this.restoreFile.getFileSize();
            this.task.eventLog.logInfo(this.jobName, this.source.getFileName(), -1);
            // The first attempt uses the key store's default key.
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
                // Decryption reads through the tracking stream so raw byte counts and the checksum
                // cover the downloaded data.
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
            // The original exception type reaches run unchanged, so it can tell key errors from
            // I/O errors.
            throw sneakyThrow(thrown);
        }
    }
    
    /**
     * s is the file set name, s2 the job name, and n the expected file size used for the progress
     * percentage.
     */
    private void writeStream(final InputStream restoreInputStream, final String s, final String s2, final TrackingInputStream trackingInputStream, final long n) throws UtilException, RestoreException, IOException {
        try {
            if (this.task.isCancelled()) {
                final ObcRes res = this.task.res;
                throw new RestoreException(res.getMessage("USER_INTERRUPTED"));
            }
            int firstRead = 1;
            final CRC32 crc32;
            (crc32 = new CRC32()).update(s.getBytes());
            this.task.eventLog.logInfo(s2, s, -1);
            long n2 = 0L;
            final OutputStream restoreFile = this.openOutputStream();
            copyLoop: {
                try {
                    final byte[] array = new byte[65536];
                    while (true) {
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
                            final int n3 = restoreInputStream.read(array, 0, 65536);
                            firstRead = 0;
                            if (n3 == -1) {
                                // Completion is reported only when there is a target file, not
                                // when writing to the file set's own stream.
                                if (this.targetFile != null) {
                                    this.task.finishFile(true, true, 0L, 0L);
                                }
                                break copyLoop;
                            }
                            final long a;
                            // Progress reports the raw bytes read since the last chunk together
                            // with the decoded chunk length.
                            final long n5 = (a = trackingInputStream.getBytesRead()) - n2;
                            this.task.reportBytes(n5, n3);
                            n2 = a;
                            try {
                                restoreFile.write(array, 0, n3);
                            }
                            catch (IOException ex2) {
                                // Wrapping marks this as a local write failure, which run does not
                                // retry.
                                throw new StreamWriteException(ex2.getMessage());
                            }
                            // Percentage of raw bytes read, for example 3,000,000 of a
                            // 12,000,000-byte file gives 25. An empty file never reaches here,
                            // because its first read returns -1.
                            final long n6 = a * 100L;
                            final long n7 = n6 / n;
                            this.task.eventLog.logInfo(s2, s, (int)n7);
                        }
                        catch (Exception ex) {
                            // The partial local file is removed so the next attempt starts from
                            // empty.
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
                    // The output is closed before the error is rethrown. A failing close replaces
                    // the error with a StreamWriteException.
                    try {
                        restoreFile.close();
                    }
                    catch (IOException ex3) {
                        throw new StreamWriteException(ex3.getMessage());
                    }
                    throw t;
                }
            }
            try {
                restoreFile.close();
                return;
            }
            catch (IOException ex4) {
                throw new StreamWriteException(ex4.getMessage());
            }
        }
        catch (IOException ex5) {
            if (this.localFile != null && this.localFile.exists()) {
                this.localFile.delete();
            }
            // The plain server message is turned into the typed exception so run handles it as a
            // key problem.
            if ("NotInGZipFormat".equals(ex5.getMessage())) {
                throw new UtilException.NotInGZIPFormatException();
            }
            throw ex5;
        }
    }
    
    /**
     * s is the restore job sent as RJOB, and s2 the current encryption key.
     */
    protected TrackingInputStream openDownloadStream(final String s, final RestoreFile restoreFile, final boolean b, final String s2) {
        try {
            final String canonicalPath = restoreFile.getCanonicalPath();
            final String inBackupJob = restoreFile.getInBackupJob();
            final String type = restoreFile.getType();
            final String backupJob = restoreFile.getBackupJob();
            final String login = this.context.getProfile().getLoginName();
            final String password = this.context.getProfile().getPassword();
            final HashMap<String, Object> hashMap;
            (hashMap = new HashMap<String, Object>()).put("LOGIN", login);
            hashMap.put("RJOB", s);
            hashMap.put("PWD", password);
            hashMap.put("BSET", this.task.backupSet.getId());
            hashMap.put("BJOB", inBackupJob);
            hashMap.put("PATH", canonicalPath);
            hashMap.put("TYPE", type);
            hashMap.put("DJOB", backupJob);
            // For merged deltas every stored key is sent as ENCRYPT_KEY0, ENCRYPT_KEY1 and so on.
            // The current key, when present, is also sent as ENCRYPT_KEY.
            if (b) {
                hashMap.put("MERGE_DELTA", "Y");
                final ArrayList all = this.task.keyStore.getAll();
                for (int i = 0; i < all.size(); ++i) {
                    final KeyEntry keyEntry = (KeyEntry)all.get(i);
                    hashMap.put(new StringBuffer("ENCRYPT_KEY").append(i).toString(), keyEntry.getKey());
                }
                if (s2 != null) {
                    hashMap.put("ENCRYPT_KEY", s2);
                }
            }
            DebugLog.logDebug("Restorer", login);
            final String s3 = login;
            final FileRestoreWorker fileRestoreWorker = this;
            final String s4 = new StringBuffer().append(fileRestoreWorker.serverUrl).append("restoreFile.do?u=").append(UrlCodec.encode(s3)).toString();
            final RetryingRequestSender retryingRequestSender = new RetryingRequestSender(fileRestoreWorker, s4, (HashMap)hashMap);
            DebugLog.logDebug("Restorer", s4);
            final InputStream openWithRetry = retryingRequestSender.openWithRetry(fileRestoreWorker.task);
            final TrackingInputStream trackingInputStream = new TrackingInputStream(openWithRetry);
            // The reply starts with a two-character status. "00" means file data follows and "01"
            // means an XML error reply follows. Anything else is an IOException and so gets
            // retried.
            final byte[] array = new byte[2];
            trackingInputStream.read(array, 0, 2);
            final String s5 = new String(array, "UTF8");
            if ("00".equals(s5)) {
                return trackingInputStream;
            }
            if ("01".equals(s5)) {
                final XmlNode root = XmlTreeParser.parse(trackingInputStream);
                final XmlNode replyNode;
                XmlTreeParser.checkTag(replyNode = (XmlNode)root.children().nextElement(), "Reply");
                final XmlNode xmlNode = (XmlNode)replyNode.children().nextElement();
                trackingInputStream.close();
                final String c;
                if ((c = xmlNode.getAttribute(ParamKeys.KEY_TYPE)) != null && c.equals("NotInGZipFormat")) {
                    final String c2 = xmlNode.getAttribute(ParamKeys.KEY_JOB);
                    final boolean b2;
                    // A key the server flags as wrong is dropped from the store so it is not
                    // offered again.
                    if (b2 = ParamKeys.VALUE_TRUE.equals(xmlNode.getAttribute(ParamKeys.KEY_WRONG_KEY))) {
                        this.task.keyStore.remove(s2);
                    }
                    // When the reply names a job, a further key is needed for that job.
                    if (c2 != null) {
                        final String obs_BACKUPJOB = this.task.res.getMessage("BS_BACKUPJOB", c2);
                        throw new UtilException.NeedMoreKeyException(obs_BACKUPJOB);
                    }
                    throw new UtilException.NotInGZIPFormatException("");
                }
                else {
                    String c4;
                    if ((c4 = xmlNode.getText()) == null) {
                        c4 = new StringBuffer("[Restorer.getDownloadInputStream] Unable to obtain DownloadInputStream from OBS. sStatus=").append(s5).toString();
                    }
                    // A plain Exception, not an IOException, so run does not retry it.
                    throw new Exception(c4);
                }
            }
            else {
                trackingInputStream.close();
                throw new IOException(new StringBuffer("[Restorer.getDownloadInputStream] Unable to obtain DownloadInputStream from OBS. sStatus=").append(s5).toString());
            }
        }
        catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
    
    /** The stored CRC-32 of the version's data (a decimal number in the index); 0 when none is recorded. */
    private static long storedChecksum(final RestoreFile restoreFile) {
        final String c = restoreFile.getCheckSum();
        return c == null || !c.matches("[0-9]{1,19}") ? 0L : Long.parseLong(c);
    }
    
    public final String getRequestType() {
        return null;
    }
    
    protected void onInit() {
    }
    
    protected boolean canRetry() {
        // The deadline itself still allows a retry.
        if (System.currentTimeMillis() <= this.retryDeadline) {
            return true;
        }
        return false;
    }
    
    /**
     * No move is needed when the target is the local file, or when a shared entry uses this local
     * file. In that case the entry is pointed at the target instead.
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
        final String absolutePath = this.targetFile.getAbsolutePath();
        // Only targets with the SQL Server backup suffix are handled. Others leave localFile
        // unchanged.
        if (absolutePath.endsWith(MSSQLBackupManager.FILE_SUFFIX)) {
            final File file = new File(this.targetFile + ".tmp");
            try {
                final String parentPath = NameDecoder.parent(absolutePath);
                final CloudRestore cloudRestore = this.task.cloudContext.getCloudRestore();
                final Collection restoreFiles = cloudRestore.listRestoreFiles(this.task.cloudContext, this.restoreFile.getParent(), "", "", "");
                for (final Iterator iterator = restoreFiles.iterator(); iterator.hasNext();) {
                    final RestoreFile restoreFile = (RestoreFile)iterator.next();
                    // The first .mdf file in the same backup folder is used, matched without
                    // regard to case.
                    if (!restoreFile.getFullPath().toUpperCase().endsWith(".mdf".toUpperCase())) {
                        continue;
                    }
                    final File file2 = new File(parentPath, restoreFile.getName());
                    // An existing local copy is used. Otherwise the .mdf file is restored first
                    // and then moved to the temporary path.
                    if (NameDecoder.exists(file2)) {
                        NameDecoder.copy(file2, file);
                    }
                    else {
                        final DownloadFileSet downloadFileSet;
                        (downloadFileSet = new DownloadFileSet()).set(restoreFile);
                        downloadFileSet.addFile(restoreFile);
                        new CdpRunner(this.task, downloadFileSet, file2, "", null, null).execute();
                        NameDecoder.rename(file2, file);
                    }
                    break;
                }
                new VssRestorer(this.task.cloudContext, new VssRestoreLocation(RestoreLocation.RAW, parentPath, file.getName()), parentPath, parentPath, new VSSDatabaseEvent()).restoreFile("", this.localFile.getAbsolutePath(), file);
            }
            finally {
                // The downloaded file is removed even when applying it fails. localFile points to
                // the temporary file only on success.
                NameDecoder.delete(this.localFile);
            }
            this.localFile = file;
        }
    }
    
    @Override
    public final String getPath() {
        return this.path;
    }
    
    /**
     * EFS files use localFile, so it must be set for them. A null localFile writes to the file
     * set's own stream.
     */
    private OutputStream openOutputStream() throws UtilException {
        final long originalFileSize = this.restoreFile.getOriginalFileSize();
        try {
            OutputStream a;
            if (BackupFileLocal.isEFSFile(this.restoreFile.getFileSystemObjectType())) {
                a = FileStreams.openEfsStream(this.localFile.getAbsolutePath());
            }
            else if (this.localFile == null) {
                a = this.source.openOutputStream();
            }
            else {
                a = FileOutputs.open(this.localFile.getPath(), 167772160, false, 65536, originalFileSize);
            }
            return a;
        }
        catch (Exception ex) {
            // Every failure to open the output becomes a UtilException carrying the original
            // message.
            throw new UtilException(ex.getMessage());
        }
    }
    
    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The return type lets callers write "throw sneakyThrow(e)". The method never returns.
        throw (T)thrown;
    }
    
    static {
        // Debug mode shortens the I/O retry window from ten minutes to one.
        FileRestoreWorker.debugProperty = System.getProperty("com.ixdaria.obc.core.rpc.SendRequestHandler.debug");
        FileRestoreWorker.debugEnabled = "true".equalsIgnoreCase(FileRestoreWorker.debugProperty);
    }
}
