/*
 * Runs one restore job for a backup set and reports its outcome. It first logs a start message
 * chosen by set type and restore location, then takes the set's lock and checks the cache
 * directory, skip state and license. It then submits a download tree to the context's downloader
 * and, in restoreFiles, turns each downloaded file set into a restore task as it arrives. The
 * shared RestoreContext carries the restore set, location, notifier, downloader and base path, and
 * run and restoreFiles both replace its selected-files list. The outer finally block of run
 * reports the job status, logs an end message, releases the lock and detaches the job state from
 * the notifier.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.db.bdb.BlockDB;
import com.ixdaria.afc.db.bdb.BlockDBException;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MAPINodes;
import com.ixdaria.afc.microsoft.MSExMessageExpt.DatabaseNotActiveExpt;
import com.ixdaria.afc.microsoft.MSExMessageExpt.PublicFolderNotActiveExpt;
import com.ixdaria.afc.microsoft.MSExMessageExpt.RestoreDatabaseNotAvailableExpt;
import com.ixdaria.afc.microsoft.MSExMessageExpt.ServerNotFoundExpt;
import com.ixdaria.afc.microsoft.MSExMessageExpt.UserNotFoundExpt;
import com.ixdaria.afc.microsoft.MSExchangeBackupManager;
import com.ixdaria.afc.microsoft.MSExchangeExpt;
import com.ixdaria.afc.microsoft.MSExchangePSManager.MailboxDatabaseNode;
import com.ixdaria.afc.microsoft.MSVMManager;
import com.ixdaria.afc.util.NameDecoder;
import com.ixdaria.afc.util.Sleeper;
import com.ixdaria.afc.vssdatabase.VSSDatabaseEvent;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.OptionLoader;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.ExceptionUtil;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obc.core.profile.LogBackupProfile;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.obc.core.rset.file.DownloadFileSet;
import com.ixdaria.obc.core.rset.file.DownloadFileSetTree;
import com.ixdaria.obc.core.rset.file.LotusRestoreLocation;
import com.ixdaria.obc.core.rset.file.MSVMRestoreLocation;
import com.ixdaria.obc.core.rset.file.MySQLRestoreLocation;
import com.ixdaria.obc.core.rset.file.OracleRestoreLocation;
import com.ixdaria.obc.core.rset.file.PathMapping;
import com.ixdaria.obc.core.rset.file.RestoreContext;
import com.ixdaria.obc.core.rset.file.RestoreFileSet;
import com.ixdaria.obc.core.rset.file.RestoreFileTask;
import com.ixdaria.obc.core.rset.file.RestoreLocation;
import com.ixdaria.obc.core.rset.file.RestoreMapiMailTask;
import com.ixdaria.obc.core.rset.file.RestoreTarTask;
import com.ixdaria.obc.core.rset.file.VMwareRestoreLocation;
import com.ixdaria.obc.core.rset.file.VssRestoreLocation;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Both the Runnable-style entry point (run) and the RestoreFileTask role are served by one
 * instance per restore job, since the fields below hold state for a single run.
 */
public final class RestoreFilesCmd extends CommandJobBase implements RestoreFileTask
{
    /**
     * Name of the most recent DownloadFileSet seen by resolveFile, used to tell the first file set
     * with a given name from later ones with the same name.
     */
    private String                       lastSetName;

    /** The restore run, the set's lock, the status file updater, the sets that failed, the delete-sync tables and the paths left out. */
    private final RestoreContext context;
    private BackupSetLock lock;
    private StatusUpdater statusUpdater;
    private final ArrayList failedSets = new ArrayList();
    private final HashMap syncTables = new HashMap();
    private final ArrayList excludedPaths = new ArrayList();
    /** The message store manager of a MAPI set, the one its handler creates for its backups. */
    private MAPIExMessageBackupManager mapiManager;

    /**
     * Creates the manager on first use by casting the backup set's handler to MapiBackupCmd, so it
     * may only be called for MAPI sets, and caches it so the start message and every
     * RestoreMapiMailTask share one manager.
     */
    private MAPIExMessageBackupManager getMapiManager() throws Exception {
        if (this.mapiManager == null) this.mapiManager = ((MapiBackupCmd) this.context.restoreSet.getBackupSet().createHandler()).getBackupManager();
        return this.mapiManager;
    }

    public RestoreFilesCmd(ProjectInfo core, RestoreContext context) {
        super(core);
        this.context = context;
    }

    static {
        new StringBuffer("ipc").append(File.separator).append("BackupSet");
    }
    
    public static boolean isSkipped() {
        return false;
    }

    /**
     * Entry point of the job. The order of steps matters: the start message is logged before
     * locking, and every resource taken inside the inner try is released by its finally before the
     * outer finally reports the final status.
     */
    public final void run() {
        final RestoreContext restoreContext = this.context;
        // The job state listens to the notifier from here on, so errors and warnings sent below
        // change this.state; the listener is removed at the very end of the outer finally.
        restoreContext.notifier.addListener(this.state);
        try {
            final UserProfile profile = this.core.getProfile();
            // Profiles that keep a log are switched to restore mode so entries written during this
            // job are filed under it.
            if (profile instanceof LogBackupProfile) {
                ((LogBackupProfile)profile).setMode("LogRestore");
            }
            final String eventName = "Restore";
            final String setId = restoreContext.restoreSet.getBackupSetId();
            final String setName = restoreContext.restoreSet.getBackupSetName();
            final String setType = restoreContext.restoreSet.getBackupSetType();
            final String destinationId = restoreContext.restoreSet.getDestinationId();
            final BackupSetType backupSet = this.core.getProfile().getBackupSet(setId);
            final AbstractDestination destination = backupSet.getDestinationList().findDestination(destinationId);
            final String destinationName = destination.getName();
            String restoreStartMessage;
            // Each set type picks its own resource key. Raw is tested before alternate and
            // original, so a location that reports both raw and alternate gets the raw message.
            if ("Lotus Domino".equals(setType)) {
                final RestoreLocation location = restoreContext.getLocation();
                // Lotus sets need a LotusRestoreLocation; any other location type aborts the job
                // through the Throwable handler below.
                if (!(location instanceof LotusRestoreLocation)) {
                    throw new RuntimeException("[RestoreFilesCmd.getLotusDominoRestoreStartMsg] RestoreLocation.Lotus is required.");
                }
                final LotusRestoreLocation lotus = (LotusRestoreLocation)location;
                if (lotus.isRaw()) {
                    restoreStartMessage = ProjectInfo.getResources().getMessage("RESTORE_START_RAW", setName, setId, destinationName, destinationId, null);
                }
                else if (lotus.isAlternate()) {
                    // formatEntries turns the alternate database map into a single comma-separated
                    // text for the message.
                    restoreStartMessage = ProjectInfo.getResources().getMessage("RESTORE_START_DOMINO_ALT_DB", setName, setId, destinationName, destinationId, BooleanText.toText(false), null, formatEntries(lotus.getDatabaseMap()));
                }
                else {
                    if (!lotus.isOriginal()) {
                        throw new RuntimeException("[RestoreFilesCmd.getLotusDominoRestoreStartMsg] Unknown restore type.");
                    }
                    restoreStartMessage = ProjectInfo.getResources().getMessage("RESTORE_START_DOMINO_ORI_DB", setName, setId, destinationName, destinationId, BooleanText.toText(false), BooleanText.toText(false));
                }
            }
            else if ("Lotus Notes".equals(setType)) {
                final RestoreLocation location = restoreContext.getLocation();
                if (!(location instanceof LotusRestoreLocation)) {
                    throw new RuntimeException("[RestoreFilesCmd.getLotusNotesRestoreStartMsg] RestoreLocation.Lotus is required.");
                }
                final LotusRestoreLocation lotus = (LotusRestoreLocation)location;
                if (lotus.isRaw()) {
                    restoreStartMessage = ProjectInfo.getResources().getMessage("RESTORE_START_RAW", setName, setId, destinationName, destinationId, null);
                }
                else if (lotus.isAlternate()) {
                    restoreStartMessage = ProjectInfo.getResources().getMessage("RESTORE_START_NOTES_ALT_DB", setName, setId, destinationName, destinationId, null, formatEntries(lotus.getDatabaseMap()));
                }
                else {
                    if (!lotus.isOriginal()) {
                        throw new RuntimeException("[RestoreFilesCmd.getLotusNotesRestoreStartMsg] Unknown restore type.");
                    }
                    restoreStartMessage = ProjectInfo.getResources().getMessage("RESTORE_START_NOTES_ORI_DB", setName, setId, destinationName, destinationId, BooleanText.toText(false));
                }
            }
            else if ("Microsoft Exchange Mail (MAPI)".equals(setType)) {
                final RestoreLocation location = restoreContext.getLocation();
                // For MAPI sets, raw and alternate share one message, which shows the target path
                // as a mailbox display path resolved through the cached MAPI manager.
                if (location.isAlternate() || location.isRaw()) {
                    restoreStartMessage = ProjectInfo.getResources().getMessage("RESTORE_START_MSEX_MAIL_ALT_DB", setName, setId, destinationName, destinationId, MAPINodes.getDisplayPath(location.getPath(), this.getMapiManager().getBSetVersion(), this.getMapiManager()));
                }
                else {
                    if (!location.isOriginal()) {
                        throw new RuntimeException("[RestoreFilesCmd.getMSExMailRestoreStartMsg] Unknown restore type.");
                    }
                    restoreStartMessage = ProjectInfo.getResources().getMessage("RESTORE_START_ORI_DB", setName, setId, destinationName, destinationId);
                }
            }
            else if ("Microsoft Exchange Server".equals(setType)) {
                restoreStartMessage = this.getExchangeServerStartMsg(setName, setId, destinationName, destinationId);
            }
            else if ("Microsoft Windows Virtualization".equals(setType)) {
                restoreStartMessage = this.getHyperVStartMsg(setName, setId, destinationName, destinationId);
            }
            else if ("Microsoft SQL Server".equals(setType)) {
                restoreStartMessage = this.getSqlServerStartMsg(setName, setId, destinationName, destinationId);
            }
            else if ("Microsoft Windows System Backup".equals(setType)) {
                final ObcRes res = ProjectInfo.getResources();
                restoreContext.getLocation();
                restoreStartMessage = res.getMessage("RESTORE_START_MS_WIN_SYS", setName, setId, destinationName, destinationId, null);
            }
            else if ("System State".equals(setType)) {
                final ObcRes res = ProjectInfo.getResources();
                restoreContext.getLocation();
                restoreStartMessage = res.getMessage("RESTORE_START_MS_WIN_SYS_STATE", setName, setId, destinationName, destinationId, null);
            }
            else if ("MySQL".equals(setType)) {
                final RestoreLocation location = restoreContext.getLocation();
                if (!(location instanceof MySQLRestoreLocation)) {
                    throw new RuntimeException("[RestoreFilesCmd.getMySQLRestoreStartMsg] RestoreLocation.MySQL is required.");
                }
                final MySQLRestoreLocation mysql = (MySQLRestoreLocation)location;
                if (mysql.isRaw()) {
                    restoreStartMessage = ProjectInfo.getResources().getMessage("RESTORE_START_RAW", setName, setId, destinationName, destinationId, null);
                }
                else if (mysql.isAlternate()) {
                    // The password slot of the message is filled with a fixed mask, so no
                    // credential is written to the log.
                    restoreStartMessage = ProjectInfo.getResources().getMessage("RESTORE_START_MYSQL_ALT_DB", setName, setId, destinationName, destinationId, mysql.getHost(), mysql.getPort(), mysql.getUserName(), mysql.getDatabaseName(), "*****");
                }
                else {
                    if (!mysql.isOriginal()) {
                        throw new RuntimeException("[RestoreFilesCmd.getMySQLRestoreStartMsg] Unknown restore type.");
                    }
                    restoreStartMessage = ProjectInfo.getResources().getMessage("RESTORE_START_ORI_DB", setName, setId, destinationName, destinationId);
                }
            }
            else if ("Oracle Database Server".equals(setType)) {
                final RestoreLocation location = restoreContext.getLocation();
                if (!(location instanceof OracleRestoreLocation)) {
                    throw new RuntimeException("[RestoreFilesCmd.getOracleRestoreStartMsg] RestoreLocation.MySQL is required.");
                }
                final OracleRestoreLocation oracle = (OracleRestoreLocation)location;
                if (oracle.isRaw()) {
                    restoreStartMessage = ProjectInfo.getResources().getMessage("RESTORE_START_RAW", setName, setId, destinationName, destinationId, null);
                }
                else if (oracle.isAlternate()) {
                    final OracleLogin login = oracle.getLogin();
                    OracleOptions options;
                    // The Oracle options are read again for each field; when they are null the
                    // instance and recovery slots become null and formatKeyValues yields empty
                    // text for the three file maps.
                    restoreStartMessage = ProjectInfo.getResources().getMessage("RESTORE_START_ORACLE_ALT_DB", new Object[] { setName, setId, destinationName, destinationId, null, login.getHost(), login.getPort(), login.getUserName(), "*****", (((options = oracle.getOptions()) != null) ? options.getInstance().getName() : null), formatKeyValues(((options = oracle.getOptions()) != null) ? options.getDataFileMap() : null), formatKeyValues(((options = oracle.getOptions()) != null) ? options.getControlFileMap() : null), formatKeyValues(((options = oracle.getOptions()) != null) ? options.getLogFileMap() : null), (((options = oracle.getOptions()) != null) ? options.getRecoveryOption().getName() : null) });
                }
                else {
                    if (!oracle.isOriginal()) {
                        throw new RuntimeException("[RestoreFilesCmd.getOracleRestoreStartMsg] Unknown restore type.");
                    }
                    restoreStartMessage = ProjectInfo.getResources().getMessage("RESTORE_START_ORI_DB", setName, setId, destinationName, destinationId);
                }
            }
            else if ("VMware Virtualization".equals(setType)) {
                // vSphere sets need a VMwareRestoreLocation; other VMware sets accept any location
                // and treat alternate like raw.
                if (VMwareUtil.isVSphere(backupSet)) {
                    final RestoreLocation location = restoreContext.getLocation();
                    if (!(location instanceof VMwareRestoreLocation)) {
                        throw new RuntimeException("[RestoreFilesCmd.getVMwareVSphereRestoreStartMsg] RestoreLocation.VMware is required.");
                    }
                    final VMwareRestoreLocation vmware = (VMwareRestoreLocation)location;
                    if (vmware.isRaw()) {
                        restoreStartMessage = ProjectInfo.getResources().getMessage("RESTORE_START_RAW", setName, setId, destinationName, destinationId, null);
                    }
                    else if (location.isAlternate()) {
                        restoreStartMessage = ProjectInfo.getResources().getMessage("RESTORE_START_VMWARE_ALT_DB", setName, setId, destinationName, destinationId, null, null, null, null, null);
                    }
                    else {
                        if (!location.isOriginal()) {
                            throw new RuntimeException("[RestoreFilesCmd.getVMwareVSphereRestoreStartMsg] Unknown restore type.");
                        }
                        restoreStartMessage = ProjectInfo.getResources().getMessage("RESTORE_START_ORI_DB", setName, setId, destinationName, destinationId);
                    }
                }
                else {
                    final RestoreLocation location = restoreContext.getLocation();
                    if (location.isAlternate() || location.isRaw()) {
                        restoreStartMessage = ProjectInfo.getResources().getMessage("RESTORE_START_RAW", setName, setId, destinationName, destinationId, null);
                    }
                    else {
                        if (!location.isOriginal()) {
                            throw new RuntimeException("[RestoreFilesCmd.getVMwareRestoreStartMsg] Unknown restore type.");
                        }
                        restoreStartMessage = ProjectInfo.getResources().getMessage("RESTORE_START_ORI_DB", setName, setId, destinationName, destinationId);
                    }
                }
            }
            else {
                // Every set type not named above is treated as a plain file set and gets the
                // alternate-location or original-location message.
                final RestoreLocation location = restoreContext.getLocation();
                if (location.isAlternate() || location.isRaw()) {
                    restoreStartMessage = ProjectInfo.getResources().getMessage("RESTORE_START_ALT_LOCATION", setName, setId, destinationName, destinationId, null, BooleanText.toText(false), BooleanText.toText(false), BooleanText.toText(false), BooleanText.toText(false));
                }
                else {
                    if (!location.isOriginal()) {
                        throw new RuntimeException("[RestoreFilesCmd.getFileRestoreStartMsg] Unknown restore type.");
                    }
                    restoreStartMessage = ProjectInfo.getResources().getMessage("RESTORE_START_ORI_LOCATION", setName, setId, destinationName, destinationId, BooleanText.toText(false), BooleanText.toText(false), BooleanText.toText(false), BooleanText.toText(false));
                }
            }
            // The start message goes to the log manager before any lock or check, so it is
            // recorded even if the job fails right after.
            this.core.getLogManager().logInfo("RestoreFilesCmd.logStartRestoreMsg", eventName, restoreStartMessage);
            final Thread thread = new Thread("RestoreOption");
            thread.start();
            // Snapshot of the selection, put back in the inner finally because
            // filterActiveDatabases and restoreFiles replace the restore set's selected files.
            final ArrayList originalFiles = new ArrayList(restoreContext.restoreSet.getSortedSelectedFiles());
            try {
                // The lock is stored in a field so the outer finally can release it; when locking
                // throws, the field stays null and no unlock is attempted.
                this.lock = BackupSetLock.lock(restoreContext.restoreSet.getBackupSetId(), this.core);
                this.enableRestorePrivileges();
                restoreContext.notifier.begin("");
                final String startMessage = this.getStartMessage();
                restoreContext.notifier.info(startMessage);
                restoreContext.notifier.progress(startMessage, "", -1);
                // The cache directory must exist (or be creatable) and be writable. If either
                // check fails, an error is reported and the restore is not attempted, so the job
                // ends with the error status.
                final File file = restoreContext.restoreSet.getCacheDirectory();
                if (!RestoreSet.ensureDirectory(file)) {
                    restoreContext.notifier.error(new StringBuffer().append(restoreContext.resources.getMessage("TEMP_DIR_NOT_EXIST")).append(" ").append(restoreContext.resources.getMessage("TEMP_DIR")).append(" = \"").append(file.getAbsolutePath()).append("\"").toString());
                }
                else if (!restoreContext.restoreSet.isDirectoryWritable(file)) {
                    restoreContext.notifier.error(new StringBuffer().append(restoreContext.resources.getMessage("TEMP_DIR_ACCESS_DENIED")).append(" ").append(restoreContext.resources.getMessage("TEMP_DIR")).append(" = \"").append(file.getAbsolutePath()).append("\"").toString());
                }
                else {
                    final ArrayUtil skipInfo = new ArrayUtil();
                    // A set marked as skipped is still restored when the skip key is "CDP"; any
                    // other skip key only reports the skip message built from job and set ids.
                    if (!this.isSkippedBackupSet(backupSet, skipInfo) || "CDP".equals(skipInfo.getKey())) {
                        if (this.checkLicense()) {
                            (this.statusUpdater = new StatusUpdater(new File(this.core.getHomeDir(), "ipc"), "RESTORE", this.backupEvent)).start();
                            final ArrayList paths = restoreContext.restoreSet.getRestorePaths();
                            // The base path is set only when exactly one restore path is selected;
                            // with several paths it keeps its existing value.
                            if (paths.size() == 1) {
                                restoreContext.basePath = (String)paths.get(0);
                            }
                            final RestoreLocation location = restoreContext.getLocation();
                            // For DAG-capable Exchange versions restored to original or alternate,
                            // matching databases are removed from the selection first; if none
                            // remain, the job returns early and both finally blocks still run.
                            if ("Microsoft Exchange Server".equals(restoreContext.restoreSet.getBackupSetType()) && MSExchangeBackupManager.isDAGVersion(restoreContext.restoreSet.getExchangeVersion()) && (location.isOriginal() || location.isAlternate())) {
                                this.filterActiveDatabases();
                                if (restoreContext.restoreSet.getSortedSelectedFiles().size() == 0) {
                                    return;
                                }
                            }
                            final DownloadFileSetTree downloadFileSetTree = new DownloadFileSetTree(restoreContext, "DownloadSetTree");
                            try {
                                // The downloader fills the tree in the background while
                                // restoreFiles below consumes it, so the two run concurrently.
                                restoreContext.downloader.submit(downloadFileSetTree, "[RestoreFilesCmd.executeJob.DownloadFileSetTree]");
                                // restoreFiles adds every file from the tree to the selection
                                // while it runs, so the selection from before that call is kept
                                // here and put back afterwards.
                                final ArrayList selectedFiles = new ArrayList(restoreContext.restoreSet.getSortedSelectedFiles());
                                this.restoreFiles(downloadFileSetTree, null);
                                restoreContext.restoreSet.setSelectedFiles(selectedFiles);
                                restoreContext.notifier.end("");
                            }
                            finally {
                                // Closed even when restoreFiles throws, before the inner finally
                                // stops the context.
                                downloadFileSetTree.close();
                            }
                        }
                    }
                    else {
                        restoreContext.notifier.skip(StatusUpdater.getSkipMessage(skipInfo.getKey(), restoreContext.jobInfo.getJobId(), restoreContext.jobInfo.getSetId()));
                    }
                }
            }
            finally {
                // Cleanup for the inner block: the status updater is stopped, the context is
                // stopped and the selection from before the job is put back.
                if (this.statusUpdater != null) this.statusUpdater.shutdown();
                restoreContext.stop();
                restoreContext.restoreSet.setSelectedFiles(originalFiles);
            }
        }
        catch (RestoreException ex) {
            restoreContext.notifier.warn(ex.getMessage());
            restoreContext.notifier.progress(ex.getMessage(), "", -1);
        }
        catch (Throwable t) {
            final String errorMessage = ExceptionUtil.format(t);
            restoreContext.notifier.error(errorMessage);
            restoreContext.notifier.progress(errorMessage, "", -1);
        }
        finally {
            final String endMessage;
            // The state is read under its own lock because notifier events from other threads can
            // change it; the end message is sent at the level matching the final status.
            synchronized (this.state) {
                endMessage = this.state.getMessage();
                if (this.state.status == JobStatus.SUCCESS) {
                    restoreContext.notifier.info(endMessage);
                }
                else if (this.state.status == JobStatus.ERROR) {
                    restoreContext.notifier.error(endMessage);
                }
                else {
                    restoreContext.notifier.warn(endMessage);
                }
            }
            restoreContext.notifier.progress(endMessage, "", 100);
            final String endEventName = "Restore";
            final String endSetId = restoreContext.restoreSet.getBackupSetId();
            final String endSetName = restoreContext.restoreSet.getBackupSetName();
            final String endDestinationId = restoreContext.restoreSet.getDestinationId();
            // The set and its destination are looked up again for the end log, since the variables
            // from the start belong to the try block.
            final BackupSetType endBackupSet = this.core.getProfile().getBackupSet(endSetId);
            final AbstractDestination endDestination = endBackupSet.getDestinationList().findDestination(endDestinationId);
            final String endDestinationName = endDestination.getName();
            final JobStatus status;
            synchronized (this.state) {
                status = this.state.status;
            }
            // The end log entry uses info, error or warning level to match the status; any status
            // other than success or error is logged as a warning.
            if (status == JobStatus.SUCCESS) {
                final String message = ProjectInfo.getResources().getMessage("RESTORE_END_SUCCESSFUL", endSetName, endSetId, endDestinationName, endDestinationId);
                this.core.getLogManager().logInfo("RestoreFilesCmd.logEndRestoreMsg", endEventName, message);
            }
            else if (status == JobStatus.ERROR) {
                final String message = ProjectInfo.getResources().getMessage("RESTORE_END_WITH_ERROR", endSetName, endSetId, endDestinationName, endDestinationId, null);
                this.core.getLogManager().logError("RestoreFilesCmd.logEndRestoreMsg", endEventName, message);
            }
            else {
                final String message = ProjectInfo.getResources().getMessage("RESTORE_END_WITH_WARNING", endSetName, endSetId, endDestinationName, endDestinationId);
                this.core.getLogManager().logWarning("RestoreFilesCmd.logEndRestoreMsg", endEventName, message);
            }
            // Stopped a second time here so the context is stopped even when the job failed before
            // the inner try was entered.
            restoreContext.stop();
            final RestoreFileSet restoreFileSet = new RestoreFileSet(null, null, null, null);
            try {
                if (false) {
                    throw new IOException();
                }
                // Any IOException from this cleanup is ignored so that the unlock and finish calls
                // below still run.
                restoreFileSet.cleanup();
            }
            catch (IOException e) {}
            if (this.lock != null) this.lock.unlock();
            // finish receives the final state before the state stops listening to the notifier.
            restoreContext.notifier.finish(this.state);
            restoreContext.notifier.removeListener(this.state);
        }
    }

    /**
     * In a commercial product the license is validated. If validation throws ListedNode, the
     * license info carried by that exception is used. A schedule or license exception reports an
     * error and returns false. An expired trial returns false without a message, while an expired
     * non-trial license passes. Other products only report a free-use event and return true.
     */
    public boolean checkLicense() {
        if (ProjectInfo.getProductType().isCommercial()) {
            LicenseInfo license;
            try {
                license = this.core.getLicenseManager().validate(true, true);
            }
            catch (ListedNode listedNode) {
                license = listedNode.getLicenseInfo();
            }
            catch (ScheduleException | LicenseException ex) {
                final String message = this.context.resources.getMessage("LICENSE_IS_INVALID_WITH_REASON_MSG", ex.getMessage());
                this.context.notifier.error(message);
                return false;
            }
            if (license.isExpired() && license.isTrial()) {
                return false;
            }
        }
        else {
            this.core.reportEvent(ProductLicense.create(ProjectInfo.getProductType().getName().toUpperCase(), (String)null), "FREE");
        }
        return true;
    }

    /**
     * Consumes the download tree until it is finished, its queue is empty and the downloader has
     * no tasks left. Each file set taken from the tree is expanded into its target chain, mapped
     * to a target file and handed to a restore task. Handled Exchange errors are recorded and the
     * loop continues.
     */
    private void restoreFiles(final DownloadFileSetTree tree, final Collection collection) throws Exception {
        final RestoreContext context = this.context;
        final RestoreLocation location = context.getLocation();
        // For Exchange Server, SQL Server, MySQL and Windows Virtualization sets, an alternate
        // location counts as original, because these sets restore into a working directory. For
        // every other set type, alternate counts as a restore to a path. Example: a file set with
        // an alternate location gets toPath true and restorePath set to location.getPath().
        boolean original = location.isOriginal();
        boolean toPath = location.isRaw();
        final String setType = context.restoreSet.getBackupSetType();
        if (!"Microsoft Exchange Server".equals(setType) && !"Microsoft SQL Server".equals(setType) && !"MySQL".equals(setType) && !"Microsoft Windows Virtualization".equals(setType)) {
            toPath |= location.isAlternate();
        }
        else {
            original |= location.isAlternate();
        }
        // A location that is neither original, raw nor alternate leaves both flags false and
        // aborts the restore.
        if (!original && !toPath) {
            throw new RuntimeException("[RestoreFilesCmd.restoreFiles] Unknown restore type.");
        }
        String restorePath = "";
        if (toPath) {
            restorePath = location.getPath();
        }
        // restorePath can only be null here when a path restore was chosen and the location has no
        // path.
        if (restorePath == null) {
            throw new RuntimeException("[RestoreFilesCmd.restoreFiles] RestoreLocation path cannot be NULL.");
        }
        boolean resetBase = false;
        // A flat tree restored to a path clears the base path, so the files are placed directly
        // under restorePath and not under their original relative layout.
        if (toPath && tree.isFlat()) {
            resetBase = true;
        }
        if (resetBase) {
            context.basePath = "";
        }
        while (true) {
            // all sets downloaded and no download task left (running or queued)
            if (tree.isFinished() && tree.isQueueEmpty() && context.downloader.getTaskCount() <= 0) {
                // For Exchange Server and MySQL original restores, the working directory that
                // received the database files is removed once everything is restored.
                if (original && ("Microsoft Exchange Server".equals(setType) || "MySQL".equals(setType))) {
                    NameDecoder.deleteDir(new File(context.restoreSet.getBackupSet().getWorkingDirectory()));
                }
                context.jobInfo.getJobId();
                SystemImageUtil.reset();
                "Microsoft Exchange Mail (MAPI)".equals(setType);
                return;
            }
            // When the downloader has not yet queued more sets, the loop waits 500 ms and polls
            // again.
            if (tree.isQueueEmpty()) {
                new Sleeper().sleep(500L);
                continue;
            }
            // Files already discovered by the tree are merged into the selection under the tree's
            // lock, since the downloader adds to that list concurrently; the contains check keeps
            // entries from being added twice.
            final ArrayList list = new ArrayList(context.restoreSet.getSortedSelectedFiles());
            synchronized (tree.files) {
                for (final RestoreFile restoreFile : (ArrayList<RestoreFile>) tree.files) {
                    if (!list.contains(restoreFile)) {
                        list.add(restoreFile);
                    }
                }
            }
            context.restoreSet.setSelectedFiles(list);
            DownloadFileSet fileSet = tree.next();
            // Sets whose name starts with an excluded prefix are taken off the queue but not
            // restored.
            if (!this.isExcluded(fileSet.getName())) {
                // When permission spooling is on, a text file recording path, permission and type
                // is written for each file and for the start directory. It is placed at the path
                // that resolveRestorePath gives under the set's home path plus
                // debug-restorePermission, with ".perms" appended.
                if (OptionLoader.spoolPermission && (fileSet.isFile() || (fileSet.isDirectory() && fileSet.isStartDir()))) {
                    final String name = fileSet.getName();
                    final String permPath = RestoreFileSet.resolveRestorePath(name, new StringBuffer().append(context.restoreSet.getBackupSet().getHomePath()).append(File.separator).append("debug-restorePermission").toString());
                    final String parentPath = NameDecoder.getParent(permPath);
                    final File file = new File(parentPath);
                    NameDecoder.ensureDir(file);
                    if (fileSet.isDirectory()) {
                        NameDecoder.createDir(new File(permPath), false);
                    }
                    final String permFilePath = new StringBuffer().append(permPath).append(".perms").toString();
                    final File permFile = new File(permFilePath);
                    if (permFile.exists()) {
                        permFile.delete();
                    }
                    BufferedWriter bufferedWriter = null;
                    try {
                        bufferedWriter = new BufferedWriter(new FileWriter(permFile));
                        bufferedWriter.write(new StringBuffer("Path =").append(fileSet.getName()).append(" Permission =").append(fileSet.getFilePermission()).append(" Type =").append(fileSet.getType()).toString());
                    }
                    catch (IOException e) {
                        // A failure to write the debug file is only printed, so the restore
                        // continues.
                        System.out.println(new StringBuffer("Cannot create debug file \"").append(permFile.getAbsolutePath()).append("\"").toString());
                    }
                    finally {
                        if (bufferedWriter != null) {
                            bufferedWriter.close();
                        }
                    }
                }
                if (debugEnabled) {
                    System.out.println(new StringBuffer("[RestoreFilesCmd.restoreFiles]").append(fileSet.getCanonicalPath()).toString());
                }
                try {
                    // collectFileSets lists the deepest target first and the set itself last.
                    // Example: A targets B, which targets C, gives [C, B, A].
                    final ArrayList<DownloadFileSet> fileSets = new ArrayList<DownloadFileSet>(32);
                    this.collectFileSets(fileSet, fileSets);
                    while (fileSets.size() > 0) {
                        try {
                            DownloadFileSet downloadFileSet = fileSets.remove(0);
                            // fileSet follows the set being processed so that the catch block
                            // below records the name of the set that failed.
                            fileSet = downloadFileSet;
                            final String canonicalPath = downloadFileSet.getCanonicalPath();
                            if (canonicalPath == null) {
                                continue;
                            }
                            File targetFile = null;
                            // Mail sets restore into RestoreMail under the cache directory, which
                            // overrides restorePath for the rest of the loop. Only MAPI sets get a
                            // target file there, named after the set; for the other mail type
                            // targetFile stays null and the set is passed over below.
                            if ("Microsoft Exchange Mail".equals(setType) || "Microsoft Exchange Mail (MAPI)".equals(setType)) {
                                final File mailDir = new File(context.restoreSet.getCacheDirectory(), "RestoreMail");
                                if (!mailDir.exists()) {
                                    NameDecoder.createDirs(mailDir, true);
                                }
                                restorePath = mailDir.getAbsolutePath();
                                if ("Microsoft Exchange Mail (MAPI)".equals(setType)) {
                                    final String fileName = NameDecoder.getFileName(downloadFileSet.getName());
                                    targetFile = new File(restorePath, fileName);
                                }
                            }
                            else {
                                // Exchange Server and SQL Server original restores go to
                                // RestoreDatabase under the set's working directory with an empty
                                // base path. MySQL original restores use the same folder and
                                // create it when it is missing.
                                if ("Microsoft Exchange Server".equals(setType) || "Microsoft SQL Server".equals(setType)) {
                                    if (original) {
                                        final File databaseDir = new File(context.restoreSet.getBackupSet().getWorkingDirectory(), "RestoreDatabase");
                                        restorePath = databaseDir.getAbsolutePath();
                                        context.basePath = "";
                                    }
                                }
                                else if ("MySQL".equals(setType) && original) {
                                    final File databaseDir = new File(context.restoreSet.getBackupSet().getWorkingDirectory(), "RestoreDatabase");
                                    if (!databaseDir.exists()) {
                                        NameDecoder.createDirs(databaseDir, true);
                                    }
                                    restorePath = databaseDir.getAbsolutePath();
                                }
                                // With an empty restore path and a canonical path that differs
                                // from the set name, the canonical path itself is the target.
                                // Otherwise resolveRestoreFile combines the canonical path, the
                                // base path and the restore path.
                                if ("".equals(restorePath) && !"".equals(canonicalPath) && !downloadFileSet.getName().equals(canonicalPath)) {
                                    targetFile = new File(canonicalPath);
                                }
                                else {
                                    targetFile = RestoreFileSet.resolveRestoreFile(canonicalPath, context.basePath, restorePath);
                                }
                            }
                            if (targetFile == null) {
                                continue;
                            }
                            // When restoring by job, resolveFile appends job information to the
                            // target for repeated set names.
                            if (context.isRestoreByJob()) {
                                targetFile = this.resolveFile(downloadFileSet, targetFile);
                            }
                            String displayPath = targetFile.getAbsolutePath();
                            // System image files are placed directly in restorePath under their
                            // own name, and the progress display shows the WindowsImageBackup
                            // folder there.
                            if (SystemImageUtil.isImageFile(context.jobInfo.getJobId(), targetFile)) {
                                targetFile = new File(restorePath, targetFile.getName());
                                displayPath = new File(restorePath, "WindowsImageBackup").getAbsolutePath();
                            }
                            BlockDB ddHandler = null;
                            BlockDB absDirHandler = null;
                            RestoreFileSet restoreFileSet;
                            // MAPI sets use a mail task with the shared manager, system image
                            // files use a tar task, and all other sets use the plain
                            // RestoreFileSet.
                            if ("Microsoft Exchange Mail (MAPI)".equals(setType)) {
                                restoreFileSet = new RestoreMapiMailTask(context, downloadFileSet, targetFile, displayPath, this.getMapiManager());
                            }
                            else if (SystemImageUtil.isImageFile(context.jobInfo.getJobId(), targetFile)) {
                                restoreFileSet = new RestoreTarTask(context, downloadFileSet, targetFile, displayPath);
                            }
                            else {
                                restoreFileSet = new RestoreFileSet(context, downloadFileSet, targetFile, displayPath, absDirHandler, ddHandler);
                            }
                            // postRestore is called on each task in turn, in the order
                            // collectFileSets produced, within this thread.
                            restoreFileSet.postRestore();
                        }
                        catch (RestoreException e) {
                            return;
                        }
                        catch (Exception e) {
                            // A missing mailbox, an inactive database or public folder, or a
                            // missing restore database is recorded in failedSets and reported, and
                            // the loop moves on to the next set. A missing server is rethrown and
                            // ends the job through run's handler. Every other exception is passed
                            // to checkGzipException.
                            if (e instanceof UserNotFoundExpt) {
                                final String message = new StringBuffer().append(messages.getMessage("MAIL_MAILBOX_NOT_AVAILABLE")).append(" - ").append(e.getMessage()).toString();
                                this.failedSets.add(fileSet.getName());
                                context.notifier.error(message);
                                context.notifier.progress(message, "", -1);
                            }
                            else if (e instanceof ServerNotFoundExpt) {
                                throw e;
                            }
                            else if (e instanceof DatabaseNotActiveExpt) {
                                final String message = messages.getMessage("DATABASE_NOT_ACTIVE", e.getMessage(), AppConfig.getProductName());
                                this.failedSets.add(fileSet.getName());
                                context.notifier.error(message);
                                context.notifier.progress(message, "", -1);
                            }
                            else if (e instanceof PublicFolderNotActiveExpt) {
                                final String message = messages.getMessage("PUBLIC_FOLDER_NOT_ACTIVE", e.getMessage(), AppConfig.getProductName());
                                this.failedSets.add(fileSet.getName());
                                context.notifier.error(message);
                                context.notifier.progress(message, "", -1);
                            }
                            else if (e instanceof RestoreDatabaseNotAvailableExpt) {
                                final String message = messages.getMessage("RESTORE_DATABASE_NOT_AVAILABLE", e.getMessage());
                                this.failedSets.add(fileSet.getName());
                                context.notifier.warn(message);
                                context.notifier.progress(message, "", -1);
                            }
                            else {
                                RestoreFileSet.checkGzipException(e);
                            }
                        }
                    }
                }
                finally {
                    // After each top-level file set, every delete-sync table is dropped. A failure
                    // only produces a warning, so the remaining tables are still attempted.
                    final Iterator iterator = this.syncTables.values().iterator();
                    while (iterator.hasNext()) {
                        try {
                            final BlockDB blockDB = (BlockDB)iterator.next();
                            blockDB.deleteTable();
                        }
                        catch (BlockDBException ex) {
                            final String message = new StringBuffer("[RestoreFilesCmd.restoreFiles] Failed to remove BlockDB for delete sync ").append(ex.getMessage()).toString();
                            context.notifier.warn(message);
                        }
                    }
                }
            }
        }
    }

    /**
     * Recurses through getTarget until a set has no target, so the list ends up ordered from the
     * deepest target back to the starting set.
     */
    private void collectFileSets(final DownloadFileSet downloadFileSet, final List list) {
        final DownloadFileSet target = downloadFileSet.getTarget();
        if (target != null) {
            this.collectFileSets(target, list);
        }
        list.add(downloadFileSet);
    }

    /**
     * Synchronized because lastSetName is shared state. The first set seen with a new name records
     * the name and keeps its target unchanged. A later set with the same name gets
     * appendByJob2File, unless it is a directory that is not a start directory. Example: two sets
     * both named "X" give the file unchanged, then the appended file.
     */
    private synchronized File resolveFile(final DownloadFileSet downloadFileSet, final File file) {
        if (downloadFileSet.getName().equals(this.lastSetName)) {
            if (downloadFileSet.isDirectory() && !downloadFileSet.isStartDir()) {
                return file;
            }
            return downloadFileSet.appendByJob2File(file);
        }
        else {
            this.lastSetName = downloadFileSet.getName();
            return file;
        }
    }

    /**
     * Flattens the selection to database-type entries. A database entry is kept only if its full
     * path is selected. Any other entry is replaced by its backup listing, which is expanded
     * recursively until only database entries remain.
     */
    private ArrayList expandRestoreFiles(final Collection collection) throws RestoreListException, FileListException, IOException, XmlParseException {
        final ArrayList list = new ArrayList();
        for (final RestoreFile restoreFile : (Collection<RestoreFile>) collection) {
            if (MSExchangeBackupManager.isDatabaseType(restoreFile.getExtType())) {
                if (this.context.restoreSet.isSelected(restoreFile.getFullPath())) {
                    list.add(restoreFile);
                }
            }
            else {
                list.addAll(this.expandRestoreFiles(RestoreListCmd.listBackupFiles(this.core, restoreFile.getFullPath(), restoreFile.getVirtualPath(), this.context.restoreSet.getBackupSetId(), this.context.restoreSet.getCurrentJob(), "")));
            }
        }
        return list;
    }

    /**
     * Loads the mailbox databases of the Exchange set and expands the selection to database
     * entries. It drops every entry whose full path equals a database's upload path and reports it
     * as not active. The remaining entries become the new selection. Example: with uploads P1 and
     * P2 and selected entries P1 and P3, only P3 remains.
     */
    private void filterActiveDatabases() throws MSExchangeExpt, RestoreListException, FileListException, IOException, XmlParseException {
        final ArrayList list = new ArrayList();
        final VSSDatabaseEvent event = new VSSDatabaseEvent();
        final ArrayList firstMailboxDatabases = new ExchangeBackupSet(this.context.restoreSet, this.context.getOwner(), "", "", event).getMailboxDatabases();
        final Iterator<RestoreFile> iterator = this.expandRestoreFiles(this.context.restoreSet.getSortedSelectedFiles()).iterator();
        while (iterator.hasNext()) {
            final RestoreFile restoreFile = iterator.next();
            boolean keep = true;
            final Iterator<MailboxDatabaseNode> databases = firstMailboxDatabases.iterator();
            while (databases.hasNext()) {
                final MailboxDatabaseNode database = databases.next();
                if (restoreFile.getFullPath().equals(database.getUploadPath())) {
                    keep = false;
                    break;
                }
            }
            if (!keep) {
                final String fileName = NameDecoder.getFileName(restoreFile.getName());
                final String message = this.context.resources.getMessage("DATABASE_NOT_ACTIVE", fileName, AppConfig.getProductName());
                this.context.notifier.info(message);
            }
            else {
                list.add(restoreFile);
            }
        }
        this.context.restoreSet.setSelectedFiles(list);
    }

    /**
     * Matches by plain string prefix, so an excluded "/a" also excludes "/ab".
     */
    private boolean isExcluded(final String path) {
        final Iterator iterator = this.excludedPaths.iterator();
        while (iterator.hasNext()) {
            if (path.startsWith((String)iterator.next())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Joins the map as "value-name: key-parent" pairs separated by ", ", in the map's iteration
     * order; a null or empty map gives an empty string.
     */
    private static String formatEntries(final Map map) {
        String joined = "";
        if (map != null && !map.isEmpty()) {
            for (final Map.Entry<String, String> entry : (Set<Map.Entry<String, String>>) map.entrySet()) {
                joined = new StringBuffer().append(joined).append("".equals(joined) ? "" : ", ").append(NameDecoder.getFileName(entry.getValue())).append(": ").append(NameDecoder.getParent(entry.getKey())).toString();
            }
        }
        return joined;
    }

    /**
     * Exchange Server sets need a VssRestoreLocation. The alternate message lists each path
     * mapping as "name: path" together with the target name.
     */
    private String getExchangeServerStartMsg(final String setName, final String setId, final String destinationName, final String destinationId) {
        final RestoreLocation location = this.context.getLocation();
        if (!(location instanceof VssRestoreLocation)) {
            throw new RuntimeException("[RestoreFilesCmd.getMSExServerRestoreStartMsg] RestoreLocation.VSS is required.");
        }
        String message;
        final VssRestoreLocation vss = (VssRestoreLocation)location;
        if (vss.isRaw()) {
            message = ProjectInfo.getResources().getMessage("RESTORE_START_RAW", setName, setId, destinationName, destinationId, null);
        }
        else if (vss.isAlternate()) {
            String mappingList = "";
            for (final PathMapping pathMapping : (Collection<PathMapping>) vss.getMappings().values()) {
                mappingList = new StringBuffer().append(mappingList).append("".equals(mappingList) ? "" : ", ").append(pathMapping.getName()).append(": ").append(pathMapping.getPath()).toString();
            }
            message = ProjectInfo.getResources().getMessage("RESTORE_START_MSEX_SERVER_ALT_DB", setName, setId, destinationName, destinationId, vss.getTargetName(), mappingList);
        }
        else {
            if (!vss.isOriginal()) {
                throw new RuntimeException("[RestoreFilesCmd.getMSExServerRestoreStartMsg] Unknown restore type.");
            }
            message = ProjectInfo.getResources().getMessage("RESTORE_START_ORI_DB", setName, setId, destinationName, destinationId);
        }
        return message;
    }

    /**
     * Hyper-V sets need an MSVMRestoreLocation. The alternate message shows the parent folder of
     * the ".xml" mapping as the configuration path, which stays empty when that mapping is
     * missing, and lists only the mappings whose names are VHD files.
     */
    private String getHyperVStartMsg(final String setName, final String setId, final String destinationName, final String destinationId) {
        final RestoreLocation location = this.context.getLocation();
        if (!(location instanceof MSVMRestoreLocation)) {
            throw new RuntimeException("[RestoreFilesCmd.getMSHyperVRestoreStartMsg] RestoreLocation.MSVM is required.");
        }
        String message;
        final MSVMRestoreLocation msvm = (MSVMRestoreLocation)location;
        if (msvm.isRaw()) {
            message = ProjectInfo.getResources().getMessage("RESTORE_START_RAW", setName, setId, destinationName, destinationId, null);
        }
        else if (msvm.isAlternate()) {
            String configPath = "";
            // The mapping keyed ".xml" locates the configuration file, and its parent folder is
            // shown as the configuration path.
            final PathMapping xmlMapping = msvm.getMapping(".xml");
            if (xmlMapping != null) {
                configPath = NameDecoder.getParent(xmlMapping.getPath());
            }
            String vhdList = "";
            for (final PathMapping pathMapping : (Collection<PathMapping>) msvm.getMappings().values()) {
                if (MSVMManager.isVHDFile(pathMapping.getName())) {
                    vhdList = new StringBuffer().append(vhdList).append("".equals(vhdList) ? "" : ", ").append(pathMapping.getName()).append(": ").append(pathMapping.getPath()).toString();
                }
            }
            message = ProjectInfo.getResources().getMessage("RESTORE_START_MSVM_ALT_DB", setName, setId, destinationName, destinationId, msvm.getTargetName(), configPath, msvm.getVmName(), vhdList);
        }
        else {
            if (!msvm.isOriginal()) {
                throw new RuntimeException("[RestoreFilesCmd.getMSHyperVRestoreStartMsg] Unknown restore type.");
            }
            message = ProjectInfo.getResources().getMessage("RESTORE_START_ORI_DB", setName, setId, destinationName, destinationId);
        }
        return message;
    }

    /**
     * SQL Server sets need a VssRestoreLocation, and the alternate message lists each path mapping
     * as "name: path" with the target name, in the same way as for Exchange Server.
     */
    private String getSqlServerStartMsg(final String setName, final String setId, final String destinationName, final String destinationId) {
        final RestoreLocation location = this.context.getLocation();
        if (!(location instanceof VssRestoreLocation)) {
            throw new RuntimeException("[RestoreFilesCmd.getMSSQLRestoreStartMsg] RestoreLocation.VSS is required.");
        }
        String message;
        final VssRestoreLocation vss = (VssRestoreLocation)location;
        if (vss.isRaw()) {
            message = ProjectInfo.getResources().getMessage("RESTORE_START_RAW", setName, setId, destinationName, destinationId, null);
        }
        else if (vss.isAlternate()) {
            String mappingList = "";
            for (final PathMapping pathMapping : (Collection<PathMapping>) vss.getMappings().values()) {
                mappingList = new StringBuffer().append(mappingList).append("".equals(mappingList) ? "" : ", ").append(pathMapping.getName()).append(": ").append(pathMapping.getPath()).toString();
            }
            message = ProjectInfo.getResources().getMessage("RESTORE_START_MSSQL_ALT_DB", setName, setId, destinationName, destinationId, vss.getTargetName(), mappingList);
        }
        else {
            if (!vss.isOriginal()) {
                throw new RuntimeException("[RestoreFilesCmd.getMSSQLRestoreStartMsg] Unknown restore type.");
            }
            message = ProjectInfo.getResources().getMessage("RESTORE_START_ORI_DB", setName, setId, destinationName, destinationId);
        }
        return message;
    }

    /**
     * Same format as formatEntries with key and value swapped: "key-name: value-parent" pairs; a
     * null or empty map gives an empty string.
     */
    private static String formatKeyValues(final Map map) {
        String joined = "";
        if (map != null && !map.isEmpty()) {
            for (final Map.Entry<String, String> entry : (Set<Map.Entry<String, String>>) map.entrySet()) {
                joined = new StringBuffer().append(joined).append("".equals(joined) ? "" : ", ").append(NameDecoder.getFileName(entry.getKey())).append(": ").append(NameDecoder.getParent(entry.getValue())).toString();
            }
        }
        return joined;
    }
}
