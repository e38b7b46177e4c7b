/*
 * Keeps the local index database of one backup set in step with a cloud or pooled destination. The
 * constructor picks the earlier job whose index can be trusted. openIndexFromJobs then downloads
 * that index, either by mirroring the job folder or by rebuilding it from index metadata and delta
 * chains, and opens it through an IndexDatabase handler. The uploadIndex* family closes, archives
 * and uploads the index and can also push logs to the server. A top-level instance keeps child
 * instances for sub-indexes in childClouds, shares metadata maps with local children, and routes
 * path lookups to the child whose key prefixes the path. The expected order is construct, open,
 * work through getDbHandler, then one upload call, which closes the database and releases the
 * cloud managers.
 */
package com.ixdaria.obx.core.backup.file;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.cloud.BackupInfoDB;
import com.ixdaria.afc.bfs.cloud.CloudDestinationSet;
import com.ixdaria.afc.bfs.cloud.IConstant;
import com.ixdaria.afc.bfs.cloud.BackupFileType;
import com.ixdaria.afc.bfs.db.sqlite.BlockDB;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FileAttributeIterator;
import com.ixdaria.afc.cloud.FileSystemObjectType;
import com.ixdaria.afc.cloud.ListingFilter;
import com.ixdaria.afc.cloud.LocalController;
import com.ixdaria.afc.cloud.obs.ProgressInfo;
import com.ixdaria.afc.cloud.office365.Constant$Office365DummyFolder;
import com.ixdaria.afc.db.bdb2.BlockDBConfig;
import com.ixdaria.afc.db.bdb2.BlockFile;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.GeneralEvent;
import com.ixdaria.afc.event.LogEntry;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.ani.fsutil.ChildFile;
import com.ixdaria.ani.util.UtilException;
import com.ixdaria.alrero.CryptoConstants;
import com.ixdaria.alrero.FileLockChecker;
import com.ixdaria.alrero.IndexDatabase;
import com.ixdaria.alrero.LogArchiver;
import com.alrero.backupcmd.JobLogger;
import com.ixdaria.alrero.MessageRegistry;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.alrero.StackTraceUtil;
import com.ixdaria.alrero.SystemLogger;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.obx.cxp.cloud.PooledDestination;
import com.ixdaria.obx.cxp.cloud.User;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.Checksum;
import java.util.zip.ZipException;

import org.sqlite.SQLiteErrorCode;
import org.sqlite.SQLiteException;

/**
 * Implements the backup file index over a local database handler (dbHandler) whose files are
 * mirrored to and from every cloud manager in cloudDestinations. An instance with a parentCloud
 * and a cloudKey serves one sub-index. One without a parent is the main index, and it owns the
 * child instances.
 */
public class RemoteBDB$Cloud extends RemoteBDB implements com.ixdaria.afc.bfs.BackupFileIndex {
    /**
     * The three cloud exception types that openIndexFromJobs looks for in a failure's cause chain,
     * so that it can rethrow them as this package's own CloudStorageException,
     * CloudOperationException or CloudAccessException.
     */
    private static Class[] wrappedExceptionClasses = {com.ixdaria.afc.cloud.CloudStorageException.class, com.ixdaria.afc.cloud.CloudOperationException.class, com.ixdaria.afc.cloud.CloudAccessException.class};
    /**
     * Set by the first loadSubIndexes call. Later calls only reopen the children already in
     * childClouds instead of listing the sub-index folders again.
     */
    private boolean subIndexesLoaded = false;
    /**
     * Non-null for a sub-index instance. Together with cloudKey it makes isSubIndex true.
     * openIndexForEachJob points it at this instance for the duration of its loop and restores it
     * afterwards.
     */
    protected RemoteBDB$Cloud parentCloud;
    protected String cloudKey;
    /**
     * Direct children by index key. Every read and write synchronizes on the map itself.
     * getAllChildClouds flattens it together with the descendants' maps, and uploadToChildClouds
     * removes each child after uploading it.
     */
    protected final HashMap<String, RemoteBDB$Cloud> childClouds = new HashMap<>();
    protected String indexFolderName;
    protected String subIndexPath;
    /**
     * NONE makes validateIndex return at once, and FULL runs dbHandler.validateFull. Any other
     * level does nothing unless the handler reports that validation is skipped.
     */
    protected RemoteBDB$Cloud$ValidationLevel validationLevel;
    /**
     * Becomes true once dbHandler has been closed in uploadIndexToDestinations. reopen reopens the
     * database only when this is true, and openLocalIndex resets it to false.
     */
    protected volatile boolean indexFinalized = false;
    /**
     * Set after a successful index upload so that repeated finalize calls do not upload the same
     * files again. openLocalIndex and reopen clear it.
     */
    protected volatile boolean indexUploadPending = false;
    /**
     * Guards the one-time upload of logs to the server in uploadIndexToDestinations. It is cleared
     * again whenever the index is reopened.
     */
    protected volatile boolean infoUploaded = false;
    /**
     * The job that the index was last uploaded to. Another finalize with upload while it is set
     * throws an IOException. clearJob resets it when that job is cleared.
     */
    protected volatile String uploadedJobId = null;
    /**
     * The parsed map from index key to job id, read from the destination statistics. Sub-index
     * children take their parent's map rather than parsing it again. When it is set,
     * listSubIndexPaths builds one path per key from it.
     */
    protected volatile IndexJobMap lastIndexJobs = null;
    protected AbstractDestination destination;
    protected CloudDestinationSet cloudDestinations;
    protected IndexDatabase dbHandler;
    protected ProgressInfo progressInfo;
    protected com.ixdaria.afc.cloud.CloudSettings cloudConfig;
    protected boolean uploadLogFiles = false;
    protected boolean indexCheckEnabled = false;
    protected boolean needsFullIndex = false;
    protected boolean localIndexCompleted = false;
    /**
     * Holds the parsed metadata document. Other members of this class neither read nor write it.
     */
    protected MetadataDocument indexMetadata = null;
    /**
     * Remote index file descriptions keyed by sub-path: "" for the main index and
     * "subindex/<path>" for a sub-index. It is filled by loadIndexFiles and loadIndexMetadata and
     * read by getIndexMetadata. A local sub-index uses its parent's map through getMetadataMap.
     */
    protected HashMap<String, ArrayList<IndexFileInfo>> metadataByFolder = null;
    /**
     * Index files recorded during upload, keyed first by upload sub-folder and then by cloud
     * sub-path. recordUploadedIndex fills it, and uploadIndexMetadata writes one sub-folder of it
     * to the destinations as JSON.
     */
    protected HashMap<String, HashMap<String, ArrayList<IndexFileInfo>>> metadataBySubIndex = new HashMap<>();
    /**
     * True when metadata for the last job was loaded, which selects loadIndexFromMetadata over a
     * plain folder mirror. loadIndexMetadata for a local sub-index checks the parent's value.
     */
    protected boolean usingDeltaIndex = false;
    /**
     * The folder transfer monitor from the last mirror-down in loadIndexFiles. While it is
     * non-null and direct upload is enabled, the listed remote files are recorded into the
     * metadata map.
     */
    protected com.ixdaria.afc.cloud.TransferMonitor uploadResult = null;
    protected com.ixdaria.afc.util.PeriodicTask keepAliveTask = null;
    /**
     * The version taken from the downloaded metadata document. Version 2 or above enables
     * per-entry delta chains in loadIndexFromMetadata and in-file deltas in openInFileDeltaStream.
     * Local sub-indexes copy their parent's value.
     */
    protected int metadataVersion = 0;
    /**
     * The job whose index is downloaded and trusted. It is empty or null when there is none.
     * switchToJob overwrites it per sub-index, and openIndexForEachJob restores it afterwards.
     */
    protected String lastBackupJobId;
    /**
     * The key used for metadata downloads. It is cached on first use, replaced by the alternate
     * key when a retry with that key succeeds, and reused by loadIndexFromMetadata for later file
     * downloads.
     */
    protected volatile String encryptKey = null;
    /**
     * True when no local index exists or the local index.db passes validateIndexDb. A valid local
     * copy lets download be skipped and lets openIndexFromJobs survive a missing remote index.
     */
    private boolean localIndexValid = false;
    /**
     * Set when no usable remote index was found. shouldUploadFullIndex then uploads a full file,
     * because there is no delta chain to extend.
     */
    private boolean remoteIndexMissing = false;
    /**
     * Set only when the constructor finds no usable job. openLocalIndex then creates an index even
     * without a valid local one, and openIndexFromJobs tolerates a missing remote index.
     */
    protected boolean allowCreateNewIndex = false;
    /**
     * Tells loadIndexFromMetadata whether the job came from the profile statistics. When it is
     * false, every metadata file is forced to download instead of trusting a newer local copy.
     */
    private boolean lastUploadFromProfile = true;
    /**
     * A non-empty value wins over every other lookup in the constructor and is used as the job
     * without checking the destinations.
     */
    private String lastJobFromProfile = RemoteBDB.DEFAULT_JOB_ID;

    /**
     * Sets only the validation level and the default folder name. Destination, cloud managers,
     * folders and the handler stay unset, so the open and upload paths need them filled in first.
     */
    protected RemoteBDB$Cloud(RemoteBDB$Cloud$ValidationLevel validationLevel) {
        this.validationLevel = validationLevel;
        this.indexFolderName = "index";
    }

    /**
     * Builds a top-level main index by delegating with a null parent and a null index key.
     */
    public RemoteBDB$Cloud(ProjectInfo project, BackupSet backupSet, String destID, String homePath, BackupSetEvent event, String backupJobId, String jobType, String jobComment, com.ixdaria.afc.cloud.CloudSettings cloudConfig, ProgressInfo progressInfo, RemoteBDB$Cloud$ValidationLevel validationLevel, boolean uploadLogFiles, boolean indexCheckEnabled, boolean backupInfoEnabled) throws com.ixdaria.afc.bfs.cloud.CloudException {
        this(null, null, project, backupSet, destID, homePath, event, backupJobId, jobType, jobComment, cloudConfig, progressInfo, validationLevel, uploadLogFiles, indexCheckEnabled, backupInfoEnabled);
    }

    /**
     * Resolves progress tracking, local folders and cloud managers, registers the instance with
     * its parent, and then decides which earlier job's index to trust. The local index's validity
     * is recorded along the way.
     */
    public RemoteBDB$Cloud(RemoteBDB$Cloud parent, String indexKey, ProjectInfo project, BackupSet backupSet, String destID, String homePath, BackupSetEvent event, String backupJobId, String jobType, String jobComment, com.ixdaria.afc.cloud.CloudSettings cloudConfig, ProgressInfo progressInfo, RemoteBDB$Cloud$ValidationLevel validationLevel, boolean uploadLogFiles, boolean indexCheckEnabled, boolean backupInfoEnabled) throws com.ixdaria.afc.bfs.cloud.CloudException {
        super(project, backupSet, homePath, event, backupJobId, jobType, jobComment);
        this.parentCloud = parent;
        this.cloudKey = indexKey;
        this.cloudConfig = cloudConfig;
        this.destination = backupSet.getDestination(destID);
        ProgressInfo savedProgressInfo = project.getProgressInfo(destID);
        ProgressInfo currentProgressInfo;
        // A new ProgressInfo is made and stored in the project only when none was passed and the
        // saved one is missing or belongs to a different job id or job type. Otherwise the passed
        // one is preferred over the saved one. For example, a saved info for job type "backup"
        // with a caller asking for another type gets replaced.
        if (progressInfo == null && (savedProgressInfo == null || !StringUtil.isEqual(savedProgressInfo.getBackupJobId(), backupJobId) || !StringUtil.isEqual(savedProgressInfo.getJobType(), jobType))) {
            currentProgressInfo = new ProgressInfo(backupSet.getID(), destID, backupJobId, jobType, com.ixdaria.obx.core.action.ActionSettings.progressMode);
            project.setProgressInfo(destID, currentProgressInfo);
        } else {
            currentProgressInfo = progressInfo != null ? progressInfo : savedProgressInfo;
        }

        this.progressInfo = currentProgressInfo;
        this.uploadLogFiles = uploadLogFiles;
        this.validationLevel = validationLevel;
        this.indexCheckEnabled = indexCheckEnabled;
        this.backupInfoEnabled = backupInfoEnabled;
        // A key gives a local folder of the form index/subindex/<encoded path> under the home
        // folder. No key gives the plain "index" folder.
        this.subIndexPath = this.resolveSubIndexPath(indexKey);
        this.indexFolderName = indexKey != null ? buildSubIndexFolder(this.subIndexPath) : "index";
        this.indexFolder = new File(this.getLocalIndexFolder());
        // The folder is prepared before the index.db path is formed, so that later existence
        // checks and lock checks look in a real directory.
        FileUtil.prepareFolder(this.indexFolder);
        this.indexDbFile = new File(this.indexFolder, "index.db");
        // This must run after progressInfo, homeFolder and jobType are set, because each cloud
        // manager is created from them.
        this.cloudDestinations = this.buildCloudDestinations();
        // Registers in the parent's childClouds here, so the parent can reach this sub-index
        // before openIndex is called.
        if (this.isSubIndex()) {
            this.parentCloud.addChildCloud(indexKey, this);
        }

        boolean isDeletedJob = false;
        // A job id preset from the profile is taken as is, and the destination lookup below is
        // skipped.
        if (this.lastJobFromProfile != null && !"".equals(this.lastJobFromProfile)) {
            this.lastBackupJobId = this.lastJobFromProfile;
            this.lastUploadFromProfile = false;
        } else {
            // With ignoreLastUploadedJob set, lastBackupJobId stays unset and the empty-job branch
            // below searches the destinations instead.
            if (!RemoteBDB.ignoreLastUploadedJob) {
                if (!this.isSubIndex()) {
                    // Multi-host backup sets outside OBC do not use the statistics' last uploaded
                    // job. The value is null, which is then passed to IndexJobMap.parse.
                    this.lastBackupJobId = !project.isOBC() && this.backupSet.isMultipleHostBackupSet() ? null : this.destination.getStatistics().getLastIndexUploadedBackupJobID();
                    this.lastIndexJobs = IndexJobMap.parse(this.lastBackupJobId);
                    if (this.lastIndexJobs != null) {
                        // Picks the job recorded for this instance's key. A deleted-job marker
                        // means this key's index was removed, so the local copy is dropped further
                        // down.
                        this.lastBackupJobId = this.lastIndexJobs.getJobId(indexKey);
                        isDeletedJob = IndexJobMap.isDeletedJob(this.lastBackupJobId);
                    } else {
                        this.lastBackupJobId = "";
                    }
                } else {
                    // A sub-index reuses the map its parent parsed, so the statistics are read
                    // once per main index.
                    this.lastIndexJobs = parent.lastIndexJobs;
                    if (this.lastIndexJobs != null) {
                        this.lastBackupJobId = this.lastIndexJobs.getJobId(indexKey);
                        isDeletedJob = IndexJobMap.isDeletedJob(this.lastBackupJobId);
                    } else {
                        this.lastBackupJobId = "";
                    }
                }
            }

            if (this.lastBackupJobId != null && !"".equals(this.lastBackupJobId)) {
                if (!isDeletedJob) {
                    // For a pool the recorded job is always replaced by a search, because the
                    // recorded id may not exist on every member. For a single destination it is
                    // replaced only when no destination holds that job's index folder.
                    if (this.destination instanceof PooledDestination) {
                        this.lastUploadFromProfile = false;
                        this.lastBackupJobId = this.findLatestValidJob(backupJobId);
                    } else if (!this.hasIndexInAnyDestination(this.lastBackupJobId)) {
                        this.lastUploadFromProfile = false;
                        this.lastBackupJobId = this.findLatestValidJob(backupJobId);
                    }
                }
            } else {
                // With no recorded job, this searches the destinations for the newest job that is
                // earlier than the current one and still holds an index.
                this.lastUploadFromProfile = false;
                this.lastBackupJobId = this.findLatestValidJob(backupJobId);
            }

            // A missing local index counts as valid, since nothing stale can be picked up. An
            // existing one must open and pass the database check.
            this.localIndexValid = !this.hasLocalIndex() || this.isLocalIndexValid();
            // No job to download from means a full index is needed and a new one may be created.
            // For a deleted job the local copy is also wiped and the id reset to empty.
            if (this.lastBackupJobId == null || "".equals(this.lastBackupJobId) || isDeletedJob) {
                this.needsFullIndex = true;
                this.remoteIndexMissing = true;
                if (isDeletedJob) {
                    this.deleteLocalIndex();
                    this.lastBackupJobId = "";
                }

                this.allowCreateNewIndex = true;
            }
        }

        // Records the job decision in the hidden log so that later download and open choices can
        // be traced.
        event.fireLogHideInfoEvent("[" + this.getDisplayName() + "] sLastBackupJob=" + this.lastBackupJobId + " bLastUploadIndexJobFromProfile=" + this.lastUploadFromProfile + " bAllowCreateNewIndex=" + this.allowCreateNewIndex + " bIsDeletedJob=" + isDeletedJob + " bLocalIndexValid=" + this.localIndexValid);
    }

    /**
     * Creates one cloud manager per physical destination. For a pool that is one per member, in
     * member list order, with the pool's pre-poolable id. Otherwise it is a single manager with
     * pre-poolable id 0. Destination ids must parse as long. The last flag passed to
     * getCloudManager is true whenever jobType is non-empty.
     */
    protected CloudDestinationSet buildCloudDestinations() {
        String destinationId = this.destination.getId();
        ArrayList destIDs = new ArrayList<>(16);
        ArrayList cloudManagers = new ArrayList<>(16);
        long prePoolableDestID;
        if (this.destination instanceof PooledDestination) {
            PooledDestination pool = (PooledDestination) this.destination;
            prePoolableDestID = pool.getPrePoolableDestId();
            for (AbstractDestination member : pool.getDestinationList()) {
                String memberId = member.getId();
                CloudManager cloudManager = this.project.getCloudManager(this.backupSet, this.backupSet.getAccessInfo(memberId), member.getName(), this.cloudConfig, this.homeFolder.getAbsolutePath(), this.progressInfo, !"".equals(this.jobType));
                destIDs.add(Long.valueOf(Long.parseLong(memberId)));
                cloudManagers.add(cloudManager);
            }
        } else {
            CloudManager cloudManager = this.project.getCloudManager(this.backupSet, this.backupSet.getAccessInfo(destinationId), this.destination.getName(), this.cloudConfig, this.homeFolder.getAbsolutePath(), this.progressInfo, !"".equals(this.jobType));
            prePoolableDestID = 0L;
            destIDs.add(Long.valueOf(Long.parseLong(destinationId)));
            cloudManagers.add(cloudManager);
        }

        return new CloudDestinationSet(destIDs, cloudManagers, prePoolableDestID);
    }

    /**
     * Called by openIndexFromJobs after the lock check and before any download. It does nothing
     * here.
     */
    protected void prepareIndex() {
    }

    @Override
    public void open() throws Exception {
        this.openIndex(false, false, false);
    }

    /**
     * Always allows the metadata-based download. open() calls this with read-only, rebuild and
     * forced full index all off.
     */
    public void openIndex(boolean readOnly, boolean rebuild, boolean forceFullIndex) throws Exception {
        this.openIndexDownload(readOnly, rebuild, forceFullIndex, true);
    }

    /**
     * Opens each listed sub-index in turn by repointing this instance's per-index fields at it.
     * Each opened database is closed before the next one. All saved fields are restored in
     * finally, but dbHandler is left null by closeIndexDb, so the caller must open its own index
     * afterwards.
     */
    private void openIndexForEachJob(Collection<String> subIndexPaths, boolean readOnly, boolean rebuild, boolean forceFullIndex, boolean downloadIndex) throws Exception {
        RemoteBDB$Cloud savedParent = this.parentCloud;
        String savedLastBackupJobId = this.lastBackupJobId;
        String savedCloudKey = this.cloudKey;
        String savedSubIndexPath = this.subIndexPath;
        String savedIndexFolderName = this.indexFolderName;
        File savedIndexFolder = this.indexFolder;
        File savedIndexDbFile = this.indexDbFile;
        boolean savedLocalIndexValid = this.localIndexValid;

        try {
            // Making this instance its own parent makes isSubIndex true once switchToJob sets
            // cloudKey. Paths then gain the "subindex" segment, and openIndexDownload does not
            // recurse into listing again.
            this.parentCloud = this;
            for (String subIndexPath : subIndexPaths) {
                this.switchToJob(subIndexPath);
                this.openIndexDownload(readOnly, rebuild, forceFullIndex, downloadIndex);
                this.closeIndexDb();
            }
        } finally {
            this.indexFolder = savedIndexFolder;
            this.indexDbFile = savedIndexDbFile;
            this.indexFolderName = savedIndexFolderName;
            this.subIndexPath = savedSubIndexPath;
            this.cloudKey = savedCloudKey;
            this.lastBackupJobId = savedLastBackupJobId;
            this.parentCloud = savedParent;
            this.localIndexValid = savedLocalIndexValid;
        }
    }

    /**
     * Takes the key from the last path segment and the job id from two levels up. For example,
     * ".../index/J/subindex/K" gives cloudKey "K" and job "J". A loaded job map then overrides the
     * job for that key.
     */
    protected void switchToJob(String subIndexFolder) throws com.ixdaria.afc.bfs.cloud.CloudException {
        this.cloudKey = CloudManager.lastSegment(subIndexFolder);
        this.lastBackupJobId = CloudManager.lastSegment(CloudManager.parentPath(CloudManager.parentPath(subIndexFolder)));
        this.subIndexPath = this.resolveSubIndexPath(this.cloudKey);
        this.indexFolderName = this.cloudKey != null ? buildSubIndexFolder(this.subIndexPath) : "index";
        this.indexFolder = new File(this.getLocalIndexFolder());
        this.indexDbFile = new File(this.indexFolder, "index.db");
        this.localIndexValid = !this.hasLocalIndex() || this.isLocalIndexValid();
        if (this.lastIndexJobs != null) {
            this.lastBackupJobId = this.lastIndexJobs.getJobId(this.cloudKey);
        }
    }

    protected void closeIndexDb() throws com.ixdaria.afc.bfs.cloud.IndexDbException {
        // close(false) closes the database without finalizing it. The reference is dropped so that
        // a later open starts from a fresh handler.
        this.dbHandler.close(false);
        this.dbHandler = null;
    }

    public void openIndexDownload(boolean readOnly, boolean rebuild, boolean forceFullIndex, boolean downloadIndex) throws Exception {
        // The main index of a remote job first opens every sub-index found under the last job, and
        // then its own index.
        if (this.isRemoteJob() && !this.isSubIndex()) {
            this.openIndexFromJobs((Collection) this.listSubIndexPaths(), readOnly, rebuild, forceFullIndex, downloadIndex);
            return;
        }
        this.openIndexFromJobs((Collection) null, readOnly, rebuild, forceFullIndex, downloadIndex);
    }

    /**
     * Downloads, or decides not to download, the index of lastBackupJobId, then opens and
     * validates it and starts the keep-alive. Failures are sorted into rewrapped cloud errors, a
     * retry without metadata, a fallback to a local or new index, or recreating a corrupted local
     * database. Any failure that escapes closes the index and releases the destinations before it
     * is rethrown.
     */
    public void openIndexFromJobs(Collection<String> subIndexPaths, boolean readOnly, boolean rebuild, boolean forceFullIndex, boolean downloadIndex) throws Exception {
        boolean indexDownloaded = false;
        this.prepareBackupSet(this.backupSet);
        String jobId = this.lastBackupJobId;
        // Download is skipped when a full index is forced or no job is known. The
        // non-short-circuit | still evaluates both sides.
        boolean skipDownload = forceFullIndex | (jobId == null || "".equals(jobId));
        this.needsFullIndex = this.resetIndex || skipDownload;
        // Sub-indexes are opened first and are forced to full when this index skips download. The
        // main index of a remote job then never downloads its own files.
        if (subIndexPaths != null && !subIndexPaths.isEmpty()) {
            this.openIndexForEachJob(subIndexPaths, false, false, skipDownload, downloadIndex);
            skipDownload = true;
        }

        try {
            File currentIndexFile = new File(this.indexFolder, this.resolveIndexFileName("index"));
            // Waits up to 1000 ms for the lock file next to the index file. A held lock means
            // another process uses this index, so the open is refused.
            if (new FileLockChecker(BlockFile.getLockFile(currentIndexFile), 1000L).isLocked()) {
                String message = MessageRegistry.instance.getMessage("REMOTE_LIST_IN_USE", this.project.getLocale(), new Object[]{currentIndexFile.getAbsolutePath()});
                throw new com.ixdaria.afc.db.bdb.DatabaseLockedException(message);
            }

            this.prepareIndex();
            IndexSource indexSource = null;

            try {
                if (!skipDownload) {
                    // The metadata path is used only when direct upload is possible, the caller
                    // allows it, and metadata for jobId loads. Otherwise the whole job folder is
                    // mirrored through IndexLoader.
                    this.usingDeltaIndex = this.isDirectUploadEnabled() && downloadIndex && this.loadIndexFromJob(jobId);
                    if (this.usingDeltaIndex) {
                        indexSource = IndexLoader.createDirectSource(jobId, this.event);
                    } else {
                        IndexLoader indexLoader = new IndexLoader(this, jobId, this.event);
                        // A missing remote index is an error here except for a remote job's main
                        // index, whose content lives in its sub-indexes.
                        if ((!this.isRemoteJob() || this.isSubIndex()) && !indexLoader.exists()) {
                            String message = "Index file does not exist in the destination backup job folder \"" + RemoteBDB.toDisplayJobName(jobId) + (this.subIndexPath == null ? "" : "/" + this.subIndexPath) + "\"";
                            this.event.fireLogInfoEvent(message);
                            throw new com.ixdaria.afc.bfs.cloud.IndexNotFoundException(message, jobId);
                        }

                        // A valid local copy is trusted over a plain mirror download. The metadata
                        // path instead compares file times inside loadIndexFromMetadata.
                        if ((!this.isRemoteJob() || this.isSubIndex()) && this.localIndexValid && this.hasLocalIndex()) {
                            skipDownload = true;
                        }

                        indexSource = indexLoader.getSource();
                    }
                }

                if (!skipDownload) {
                    if (this.usingDeltaIndex) {
                        indexDownloaded = this.loadIndexFromMetadata(true, true, jobId, indexSource);
                    } else {
                        indexDownloaded = this.downloadIndexFilesFor(jobId, indexSource);
                    }

                    // The open can continue without a download only if the existing local index
                    // passed validation.
                    if (!indexDownloaded && !this.localIndexValid) {
                        String subIndexInfo = "";
                        if (this.subIndexPath != null) {
                            subIndexInfo = ", SubIndexPath=subindex/" + this.subIndexPath;
                        }

                        throw new com.ixdaria.obc.core.bset.file.IndexAccessException("Failed to download and open index from last job ID " + jobId + subIndexInfo);
                    }
                }

                // One message goes to both the backup log and the info log. It states whether the
                // index came from the job or the local copy was kept.
                if (jobId != null && !"".equals(jobId)) {
                    String message;
                    if (indexDownloaded) {
                        message = MessageRegistry.instance.getMessage("DOWNLOAD_IDX_FROM_JOB", this.project.getLocale(), new Object[]{RemoteBDB.toDisplayJobName(jobId), this.indexFolder.getPath()});
                    } else {
                        message = "Skip download index since local index \"" + this.indexFolder.getPath() + "\" is latest or identical to destination copy on " + RemoteBDB.toDisplayJobName(jobId);
                    }

                    LogEntry logEntry = new LogEntry();
                    logEntry.message = message;
                    logEntry.detail = "";
                    logEntry.level = -1;
                    this.event.fireLogBackupEvent(logEntry);
                    this.event.fireLogInfoEvent(message);
                } else {
                    String message;
                    if (this.localIndexValid) {
                        message = "Skip download index since local index \"" + this.indexFolder.getPath() + "\" still exist even no valid job available in destination";
                    } else {
                        message = "Create new index since no valid job available in destination";
                    }

                    LogEntry logEntry = new LogEntry();
                    logEntry.message = message;
                    logEntry.detail = "";
                    logEntry.level = -1;
                    this.event.fireLogBackupEvent(logEntry);
                    this.event.fireLogInfoEvent(message);
                }

                // Opens with create off. Rebuild, requested here or forced by forceRebuild,
                // replaces validation rather than following it.
                this.openIndexForProfile(false, readOnly);
                if (!rebuild && !this.forceRebuild) {
                    this.validateIndex();
                } else {
                    this.rebuildIndex();
                }

                // Started only after a successful open. startKeepAlive starts a thread only for a
                // read-only handler.
                this.startKeepAlive(false);
                return;
            } catch (Throwable e) {
                // Pending changes are rolled back before the failure is classified, so a fallback
                // open below does not see half-applied work.
                if (this.dbHandler != null) {
                    this.dbHandler.rollback();
                }

                Throwable cause = CloudManager.findCause(e, wrappedExceptionClasses);
                if (cause instanceof com.ixdaria.afc.cloud.CloudStorageException) {
                    throw new CloudStorageException(this.project, (com.ixdaria.afc.cloud.CloudStorageException) cause);
                }

                if (cause instanceof com.ixdaria.afc.cloud.CloudOperationException) {
                    throw new CloudOperationException(this.project, (com.ixdaria.afc.cloud.CloudOperationException) cause);
                }

                if (cause instanceof com.ixdaria.afc.cloud.CloudAccessException) {
                    throw new CloudAccessException(this.project, (com.ixdaria.afc.cloud.CloudAccessException) cause);
                }

                // Broken metadata triggers one more attempt with downloadIndex false, which turns
                // off the metadata path. skipDownload is passed as the forced-full flag.
                if (CloudManager.isCausedBy(e, com.ixdaria.afc.bfs.cloud.IndexMetadataException.class)) {
                    this.openIndexDownload(readOnly, rebuild, skipDownload, false);
                    return;
                }

                // A missing or corrupted remote index is survivable when a new index may be
                // created or the local copy is valid. If opening the local copy finds it corrupted
                // too, the original failure is rethrown.
                if (CloudManager.isCausedByAny(e, new Class[]{com.ixdaria.afc.bfs.cloud.IndexNotFoundException.class, com.ixdaria.afc.bfs.cloud.IndexCorruptedException.class})) {
                    this.remoteIndexMissing = true;
                    if (this.allowCreateNewIndex || this.localIndexValid) {
                        try {
                            this.openIndexForProfile(false, readOnly);
                            this.startKeepAlive(false);
                            String message;
                            if (this.localIndexValid) {
                                message = "Skip download index since local index \"" + this.indexFolder.getPath() + "\" still exist even index in job folder " + RemoteBDB.toDisplayJobName(jobId) + " does not exist";
                            } else {
                                message = "Create new index since no valid index exist on both local and destination";
                            }

                            LogEntry logEntry = new LogEntry();
                            logEntry.message = message;
                            logEntry.detail = "";
                            logEntry.level = -1;
                            this.event.fireLogBackupEvent(logEntry);
                            this.event.fireLogInfoEvent(message);
                            return;
                        } catch (com.ixdaria.afc.bfs.cloud.IndexCorruptedException ce) {
                            this.localIndexValid = false;
                        }
                    }

                    throw e;
                }

                // A corrupted local database is deleted and replaced by a new empty one. The next
                // backup then fills it from scratch.
                if (e instanceof com.ixdaria.afc.db.bdb.DatabaseCorruptedException) {
                    this.deleteLocalIndex();
                    this.openIndexForProfile(true, readOnly);
                    this.startKeepAlive(false);
                    return;
                }

                throw e;
            }
        } catch (Throwable e) {
            // Any escaping failure closes the handler, stops keep-alive and releases the cloud
            // managers through the non-finalizing upload path before rethrowing.
            this.uploadIndexOptions(false, false, true);
            throw e;
        }
    }

    /**
     * The resolved id is cached, but empty or "Current" is never cached and is looked up again
     * from the database's job list.
     */
    public String resolveIndexJobId() {
        if (this.resolvedJobId != null && !"".equals(this.resolvedJobId) && !"Current".equals(this.resolvedJobId)) {
            return this.resolvedJobId;
        }
        this.resolvedJobId = this.findDefaultJobId();
        return this.resolvedJobId;
    }

    /**
     * Opens the SQLite index with default settings and runs its check. The file's modification
     * time is restored afterwards, so that checking does not make the local copy look newer than
     * the remote metadata. A busy or locked database becomes DatabaseLockedException. Other
     * failures pass through unchanged.
     */
    private static void validateIndexDb(File indexDbFile) {
        try {
            if (FileUtil.exists(indexDbFile)) {
                long lastModified = FileUtil.getLastModified(indexDbFile);
                try {
                    BlockDB blockDB = com.ixdaria.afc.bfs.cloud.BlockDBFactory.open(indexDbFile, false, "", false, new com.ixdaria.afc.bfs.cloud.BlockDBSettings("", "", "", false, IConstant.ProductType.OBC));
                    try {
                        blockDB.check(false);
                    } finally {
                        blockDB.close(false);
                    }
                } catch (Throwable e) {
                    Throwable cause = CloudManager.findCause(e, new Class[]{SQLiteException.class});
                    if (cause instanceof SQLiteException) {
                        SQLiteErrorCode errorCode = ((SQLiteException) cause).getResultCode();
                        if (errorCode == SQLiteErrorCode.SQLITE_BUSY || errorCode == SQLiteErrorCode.SQLITE_LOCKED) {
                            throw new com.ixdaria.afc.db.bdb.DatabaseLockedException("Database Index \"" + indexDbFile.getAbsolutePath() + "\" is in use. Error=" + cause.getMessage());
                        }
                    }

                    throw e;
                } finally {
                    FileUtil.setLastModified(indexDbFile, lastModified);
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Any failure, including a locked database, is reported as invalid rather than thrown.
     */
    private boolean isLocalIndexValid() {
        try {
            File indexDbFile = this.indexDbFile;
            if (!FileUtil.exists(indexDbFile)) {
                return false;
            }
            validateIndexDb(indexDbFile);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Collects job folder names from the index folder of every destination until getCloudManager
     * runs past the end. Only directories named as four digits followed by five dash-and-two-digit
     * groups count, which matches the "yyyy-MM-dd-HH-mm-ss" form used elsewhere. Duplicates across
     * destinations are kept once. A cloud error on one destination skips only that destination.
     * The result is sorted with JOB_ID_COMPARATOR, and findLatestValidJob scans it in that order.
     */
    protected ArrayList<String> listBackupJobIds() {
        ArrayList jobIds = new ArrayList<>();
        int i = 0;
        while (true) {
            CloudManager cloudManager;
            try {
                cloudManager = this.cloudDestinations.getCloudManager(i);
            } catch (IndexOutOfBoundsException e) {
                Collections.sort(jobIds, IConstant.JOB_ID_COMPARATOR);
                return jobIds;
            }

            try {
                if (false) {
                    throw (com.ixdaria.afc.bfs.cloud.CloudException) null;
                }
                com.ixdaria.afc.db.tmp.FileListIterator it = cloudManager.listFolder(this.getIndexFolderPath(cloudManager));
                if (it != null) {
                    try {
                        while (it.hasNext()) {
                            FileAttribute fa = (FileAttribute) it.next();
                            if (fa.getFileSystemObjectType() != FileSystemObjectType.DIRECTORY) {
                                continue;
                            }

                            String folderName = fa.getName();
                            if (folderName != null && folderName.matches("\\d{4}(-\\d{2}){5}") && !jobIds.contains(folderName)) {
                                jobIds.add(folderName);
                            }
                        }
                    } finally {
                        it.close();
                    }
                }
            } catch (com.ixdaria.afc.bfs.cloud.CloudException e) {
            }
            i++;
        }
    }

    public com.ixdaria.afc.cloud.CloudSettings getCloudConfig() {
        return this.cloudConfig;
    }

    public AbstractDestination getDestination() {
        return this.destination;
    }

    /**
     * A pool reports the fixed pool name. Otherwise the name comes from the first cloud manager's
     * settings.
     */
    public String getCloudName() {
        if (this.destination instanceof PooledDestination) {
            return com.ixdaria.afc.cloud.IConstant.Cloud.Pooled.name();
        }
        return this.cloudDestinations.getCloudManager(0).getDestinationSettings().getCloudName();
    }

    /**
     * Mirrors the index files of one job into the local index folder from each destination in
     * turn, after moving any legacy index files into the current folder. Returns false only for a
     * null source. A failing destination throws, and finishing the loop returns true. With direct
     * upload enabled, every listed remote file is also recorded into the metadata map.
     */
    protected boolean loadIndexFiles(boolean resetLocalRef, boolean forceDownload, String forBackupJobRef, IndexSource indexSource) throws com.ixdaria.alrero.core.bset.file.IndexDownloadException, IOException {
        if (indexSource == null) {
            return false;
        }
        int i = 0;
        while (true) {
            CloudManager cloudManager;
            try {
                cloudManager = this.cloudDestinations.getCloudManager(i);
            } catch (IndexOutOfBoundsException e) {
                return true;
            }

            this.moveIndexFilesToFolder(cloudManager);
            String relativePath = "";
            if (forBackupJobRef != null && !"".equals(forBackupJobRef)) {
                relativePath = cloudManager.getSeparator() + forBackupJobRef;
            }

            String indexFolderPath = this.getIndexFolderPath(cloudManager);
            // The remote root is the index folder, then "/<job>" when a job is given, then
            // "subindex" for a child, then the sub-index path. For example,
            // ".../index/J/subindex/P".
            String rootPath = indexFolderPath + relativePath;
            if (this.parentCloud != null) {
                rootPath = rootPath + cloudManager.getSeparator() + "subindex";
            }

            if (this.subIndexPath != null) {
                rootPath = rootPath + cloudManager.getSeparator() + this.subIndexPath;
            }

            com.ixdaria.afc.cloud.FileTransferMonitor fileSource = indexSource.getFileSource();
            com.ixdaria.afc.cloud.TransferMonitor folderSource = indexSource.getFolderSource();
            // The file source and the folder source are mirrored separately. Only the folder
            // source is kept as uploadResult.
            if (fileSource != null) {
                this.mirrorFileDown(cloudManager, rootPath, resetLocalRef, forceDownload, indexSource.getLocalController(), fileSource);
            }

            if (folderSource != null) {
                this.mirrorFileDown(cloudManager, rootPath, resetLocalRef, forceDownload, indexSource.getLocalController(), folderSource);
                this.uploadResult = folderSource;
                if (this.isDirectUploadEnabled() && this.uploadResult != null) {
                    // The root is expressed relative to the index folder, and the job segment is
                    // then stripped, leaving the sub-path under which the listed files are
                    // grouped. Equal values collapse to "".
                    String baseRelativePath = rootPath.equals(indexFolderPath) ? "" : StringUtil.stripPrefix(rootPath, indexFolderPath + cloudManager.getSeparator());
                    String cloudSubPath = baseRelativePath.equals(relativePath) ? "" : StringUtil.stripPrefix(baseRelativePath, relativePath + cloudManager.getSeparator());
                    HashMap metadata = this.getMetadataMap();
                    // The listing filter flags are the inverse of resetLocalRef, with a pattern
                    // that matches any name.
                    Iterator it = cloudManager.listFilesRecursive(rootPath, resetLocalRef, forceDownload, false, "", new ListingFilter(!resetLocalRef, !resetLocalRef, ".*"));
                    try {
                        while (it.hasNext()) {
                            FileAttribute cloudFA = (FileAttribute) it.next();
                            if (cloudFA.getFileSystemObjectType().isDirectory()) {
                                continue;
                            }

                            ArrayList fileInfos = (ArrayList) metadata.get(cloudSubPath);
                            if (fileInfos == null) {
                                fileInfos = new ArrayList<>();
                                metadata.put(cloudSubPath, fileInfos);
                            }

                            // Each remote file is tagged with the id of the destination it was
                            // listed from, so that later downloads can go back to that same
                            // manager.
                            fileInfos.add(new IndexFileInfo(cloudSubPath, cloudFA.getName(), cloudFA, this.cloudDestinations.getDestinationId(i)));
                        }
                    } finally {
                        if (it instanceof FileAttributeIterator) {
                            ((FileAttributeIterator) it).close();
                        }
                    }
                }
            }
            i++;
        }
    }

    /**
     * Mirrors one transfer source into the local index folder. A file missing on the destination
     * becomes IndexNotFoundException for the last job. Other mirror failures are retried once with
     * an alternate key, but only when alternate-key retry is enabled or the cause is a zip or gzip
     * format error.
     */
    private void mirrorFileDown(CloudManager cloudManager, String rootPath, boolean resetLocalRef, boolean forceDownload, LocalController localController, com.ixdaria.afc.cloud.TransferMonitor source) throws com.ixdaria.afc.bfs.cloud.IndexNotFoundException, com.ixdaria.afc.bfs.cloud.CloudException {
        try {
            cloudManager.mirrorDown(localController, source, rootPath, resetLocalRef, forceDownload, this.indexFolder.getAbsolutePath(), false, this.isMirrorEnabled());
        } catch (com.ixdaria.afc.cloud.MirrorException e) {
            if (CloudManager.isCausedBy(e, com.ixdaria.afc.cloud.CloudFileNotFoundException.class)) {
                String message = "Failed to mirror down the index file as it is not found on destination. Reason = " + e.getMessage();
                throw new com.ixdaria.afc.bfs.cloud.IndexNotFoundException(message, this.lastBackupJobId);
            }

            if (!com.ixdaria.afc.util.CryptoSettings.retryWithAlternateKey && !CloudManager.isCausedByAny(e, new Class[]{ZipException.class, UtilException.NotInGZIPFormatException.class})) {
                throw e;
            }

            String alternateKey;
            // The alternate key depends on where the job runs. On a server it is empty for local
            // disk and derived from the destination key by User.convert for other managers. On a
            // client it is the backup set's encryption key, and with none set the original failure
            // is rethrown.
            if (this.isRunOnServer()) {
                if (cloudManager instanceof com.alrero.backup.LocalDiskManager) {
                    alternateKey = "";
                } else {
                    String destinationKey = cloudManager.getDestinationSettings().getEncryptKey();
                    alternateKey = User.convert(CryptoConstants.ENCRYPTION_ALGORITHM, true, "NncIHI+Tuwndc6AkZt0jXsuRj1GZGqvpOdq31EivbWI=", destinationKey);
                }
            } else {
                String nasKey = this.backupSet != null ? this.backupSet.getEncryptionKey() : null;
                if (nasKey == null || "".equals(nasKey)) {
                    throw e;
                }
                alternateKey = nasKey;
            }

            cloudManager.mirrorDownWithKey(localController, source, rootPath, resetLocalRef, forceDownload, this.indexFolder.getAbsolutePath(), false, this.isMirrorEnabled(), alternateKey);
        }
    }

    /**
     * Mirroring across members applies only to pools. The main index of a remote job never
     * mirrors.
     */
    protected boolean isMirrorEnabled() {
        return !this.isRemoteJob() && !this.cloudDestinations.isSingleDestination();
    }

    @Override
    protected boolean downloadIndexFiles(IndexSource indexSource) throws com.ixdaria.alrero.core.bset.file.IndexDownloadException, IOException {
        return this.downloadIndexFilesFor("", indexSource);
    }

    /**
     * Both the local reference reset and the forced download are on, so local files are not
     * trusted on this path.
     */
    protected boolean downloadIndexFilesFor(String forBackupJobRef, IndexSource indexSource) throws com.ixdaria.alrero.core.bset.file.IndexDownloadException, IOException {
        return this.loadIndexFiles(true, true, forBackupJobRef, indexSource);
    }

    /**
     * Appends source items that are non-null, non-empty and not yet present, creating the list
     * only when there is something to add. With a null or empty source the input is returned
     * unchanged, even when it is null. For example, merging ["a"] with {"a","","b"} gives
     * ["a","b"].
     */
    public static ArrayList<String> mergeUnique(ArrayList<String> destinationList, String[] sourceList) {
        if (sourceList != null && sourceList.length != 0) {
            if (destinationList == null) {
                destinationList = new ArrayList<>();
            }

            for (String item : sourceList) {
                if (item != null && !"".equals(item) && !destinationList.contains(item)) {
                    destinationList.add(item);
                }
            }

            return destinationList;
        }
        return destinationList;
    }

    /**
     * For a remote job with multi-host indexing, returns this computer's 1-based position among
     * the union of CDP and schedule host names, sorted case-sensitively and matched
     * case-insensitively. For example, {"b","A"} sorts to ["A","b"], and host "B" gets 2. A host
     * not in the list throws. Every other case returns -1.
     */
    public int getHostSequence() {
        if (this.isRemoteJob() && com.ixdaria.obx.core.action.ActionSettings.multiHostIndex) {
            ArrayList<String> merged = new ArrayList<>();
            merged = mergeUnique(merged, this.backupSet.getCdpComputerNames());
            merged = mergeUnique(merged, this.backupSet.getScheduleHostNames());
            if (!merged.isEmpty()) {
                String[] hostAry = merged.toArray(new String[merged.size()]);
                Arrays.sort(hostAry);

                for (int i = 0; i < hostAry.length; ++i) {
                    String host = hostAry[i];
                    if (host != null && host.equalsIgnoreCase(com.ixdaria.alrero.HostInfo.getHostName())) {
                        return i + 1;
                    }
                }
            }

            throw new RuntimeException("[RemoteBDB.getHostSeq] Host name of this computer cannot be found in the schedule host list.");
        }
        return -1;
    }

    @Override
    protected void openNewIndex() throws Exception {
        this.openIndexForProfile(true, false);
    }

    /**
     * The database is opened under the current user profile's id.
     */
    protected void openIndexForProfile(boolean create, boolean readOnly) throws Exception {
        this.openLocalIndex(this.project.getUserProfile().getID(), create, readOnly);
    }

    /**
     * A disabled index reports no local copy, so it counts as valid and is never downloaded over.
     */
    protected boolean hasLocalIndex() {
        if (this.disabled) {
            return false;
        }
        return IndexDatabase.exists(new File(this.getLocalIndexFolder()), true);
    }

    protected void openLocalIndex(String userId, boolean create, boolean readOnly) throws Exception {
        // Opening is allowed for a remote job's main index, when a new index may be created, when
        // nothing exists locally, or when the local copy passes validation. Only an existing but
        // invalid local index with creation disallowed is refused.
        if (this.isRemoteJob() && !this.isSubIndex() || this.allowCreateNewIndex || !this.hasLocalIndex() || this.isLocalIndexValid()) {
            String setID = this.backupSet.getID();
            String setName = this.backupSet.getName();
            boolean isReadonly = this.backupSet.isReadOnly();
            String mode = readOnly ? "" : "rw";
            // The handler gets the host sequence, which can throw for a remote job whose host is
            // not scheduled. Index info is keyed by "" for a single destination and by the
            // destination id for a pool.
            this.dbHandler = new RemoteBDB$Cloud$ProgressIndexDatabase(this, this, userId, setID, setName, isReadonly, this.indexFolder, mode, this.event, this.cloudDestinations, null, this.getHostSequence(), create, this.isRemoteJob() && !this.isSubIndex(), this.indexCheckEnabled, this.hasLocalIndex(), this.backupSet.getBackupSetIndexInfo(this.project, this.cloudDestinations.isSingleDestination() ? "" : this.destination.getId()));
            if (this.isRemoteJob()) {
                boolean hostChanged = false;
                // For a remote job's main index, a changed host or an upgraded schema means the
                // existing content cannot be extended, so a full index is requested.
                if (this.cloudKey == null) {
                    hostChanged = this.dbHandler.isHostChanged();
                    if (hostChanged) {
                        this.needsFullIndex = true;
                    }
                }

                if (this.cloudKey == null && !hostChanged && this.dbHandler.isSchemaUpgraded()) {
                    this.needsFullIndex = true;
                }
            }

            // A freshly opened index is neither finalized nor uploaded, so the upload guards are
            // reset for the new session.
            this.indexFinalized = false;
            this.infoUploaded = false;
            this.indexUploadPending = false;
            if (RemoteBDB.debugMode) {
                this.dbHandler.printDebugInfo();
            }
            return;
        }
        // The stack trace of a new exception is appended so the log shows who asked to open.
        throw new Exception("Failed to open index \"" + this.indexFolder.getPath() + "\" since no local index available and not to create new index. Stack:" + StackTraceUtil.getStackTrace(new Exception(), true));
    }

    protected void validateIndex() throws com.ixdaria.obc.core.bset.file.IndexException, com.ixdaria.afc.bfs.cloud.IndexDbException {
        if (this.validationLevel == RemoteBDB$Cloud$ValidationLevel.NONE) {
            return;
        }
        if (this.dbHandler.isValidationSkipped()) {
            return;
        }
        if (this.validationLevel == RemoteBDB$Cloud$ValidationLevel.FULL) {
            this.dbHandler.validateFull();
        }
    }

    /**
     * The backup info database reference is dropped before the folder holding it is deleted. The
     * local index is then marked invalid.
     */
    public void deleteLocalIndex() {
        this.backupInfoDb = null;
        FileUtil.deleteRecursive(this.indexFolder);
        this.localIndexValid = false;
    }

    /**
     * Rolls back pending work, then rebuilds and commits, with a localized start message and
     * completion message logged around the rebuild. An IOException becomes IndexRebuildException
     * naming the handler.
     */
    @Override
    protected void rebuildIndex() throws IndexRebuildException, InterruptedException {
        try {
            this.dbHandler.rollback();
            String message = MessageRegistry.instance.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", this.project.getLocale(), new Object[]{MessageRegistry.instance.getMessage("BS_REBUILD_INDEX", this.project.getLocale())});
            LogEntry logEntry = new LogEntry();
            logEntry.message = message;
            logEntry.detail = "";
            logEntry.level = -1;
            this.event.fireLogBackupEvent(logEntry);
            this.event.fireLogInfoEvent(new com.ixdaria.afc.event.LogMessage("INFO", message));
            this.dbHandler.rebuild(this.event);
            String completeMessage = MessageRegistry.instance.getMessage("BS_GENERAL_MSG", this.project.getLocale(), new Object[]{message, MessageRegistry.instance.getMessage("BS_COMPLETE", this.project.getLocale())});
            LogEntry completeEntry = new LogEntry();
            completeEntry.message = completeMessage;
            completeEntry.detail = "";
            completeEntry.level = -1;
            this.event.fireLogBackupEvent(completeEntry);
            this.event.fireLogInfoEvent(new com.ixdaria.afc.event.LogMessage("INFO", completeMessage));
            this.dbHandler.commit();
        } catch (IOException e) {
            String message = "[RemoteBDB.cloud.rebuild] Failed to rebuild index file " + this.dbHandler.toString();
            throw new IndexRebuildException(message, e);
        }
    }

    @Override
    protected com.ixdaria.afc.bfs.v6.BackupFileHandler createBackupFileHandler(GeneralEvent event, Iterator iterator, String backupJobID, String productType) {
        // The collector writes into this instance's handler and carries the profile tag and flag
        // set on the base class.
        return new com.ixdaria.obx.core.profile.BackupFileCollector(this.project, backupJobID, false, event, this.dbHandler, iterator, productType, this.profileTag, this.profileFlag, this.event);
    }

    /**
     * Lookups in this group go through the handler's "Current" view, which is the live tree rather
     * than a past job.
     */
    @Override
    public Iterator<BackupFile> listFiles(String path) {
        return this.dbHandler.listFiles("Current", path, (com.ixdaria.afc.bfs.BackupFileFilter) null);
    }

    @Override
    public com.ixdaria.afc.bfs.BackupFileIterator listFilesByName(String fileName) {
        return this.dbHandler.listFilesByName("Current", fileName);
    }

    @Override
    public BackupFile getCurrentFile(BackupFile backupFile) {
        String filePath = backupFile.getTarget();
        return this.dbHandler.getFile(filePath);
    }

    public com.ixdaria.afc.bfs.BackupFileIterator getFileByVersion(String path, int fileVersion) throws com.ixdaria.obc.core.bset.file.IndexException {
        return this.dbHandler.getFileVersions(path, fileVersion);
    }

    public com.ixdaria.afc.bfs.BackupFileIterator getFileByName(String fileName) throws com.ixdaria.obc.core.bset.file.IndexException {
        return this.dbHandler.findFilesByName(fileName);
    }

    public boolean removeBackupFile(BackupFile backupFile, com.ixdaria.afc.bfs.cloud.FileWriteHandler fileWriteHandler) throws com.ixdaria.obc.core.bset.file.IndexAccessException {
        return this.dbHandler.removeFile(backupFile, fileWriteHandler);
    }

    /**
     * With checkIndexOnly on a set that does not use sub-indexes, an empty index answers at once.
     * Otherwise the root folder of the "Current" view is checked. Access failures become
     * CloudFileException with a localized message.
     */
    @Override
    public boolean isEmpty(boolean checkIndexOnly) throws CloudFileException {
        try {
            if (checkIndexOnly && !this.backupSet.isSubIndexType() && this.dbHandler.isIndexEmpty(true)) {
                return true;
            }
            return this.dbHandler.isFolderEmpty("Current", "");
        } catch (com.ixdaria.obc.core.bset.file.IndexAccessException e) {
            String prefix = RemoteBDB.debugMode ? "[RemoteBDB.cloud.isEmpty] " : "";
            String msg = prefix + MessageRegistry.instance.getMessage("REMOTEBDB_DETERMINE_CLOUD_FILE_FAILED", this.project.getLocale(), new Object[]{this.dbHandler.toString()});
            throw new CloudFileException(msg, e);
        }
    }

    /**
     * Chains this index's listing with every descendant's listing, found through
     * getAllChildClouds, into one iterator. Null children are skipped. An access failure becomes
     * an IOException that is thrown unchecked.
     */
    @Override
    protected Iterator listAll(String path) {
        try {
            try {
                ArrayList iterators = new ArrayList<>();
                iterators.add(this.dbHandler.listAllFiles(path, (com.ixdaria.afc.bfs.BackupFileFilter) null));
                for (Map.Entry entry : this.getAllChildClouds().entrySet()) {
                    RemoteBDB$Cloud childCloud = (RemoteBDB$Cloud) entry.getValue();
                    if (childCloud == null) {
                        continue;
                    }
                    iterators.add(childCloud.getDbHandler().listAllFiles(path, (com.ixdaria.afc.bfs.BackupFileFilter) null));
                }

                return new com.ixdaria.afc.bfs.CompositeBackupFileIterator(iterators);
            } catch (com.ixdaria.obc.core.bset.file.IndexAccessException e) {
                String prefix = RemoteBDB.debugMode ? "[RemoteBDB.cloud.listAll] " : "";
                String msg = prefix + MessageRegistry.instance.getMessage("REMOTEBDB_LIST_ALL_FILES_FAILED", this.project.getLocale(), new Object[]{path, this.dbHandler.toString()});
                IOException ioException = new IOException(msg);
                ioException.initCause(e);
                throw ioException;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public BackupFile getBackupFile(String fileKey, String fileType) {
        // The type code is mapped to its enum before lookup in the "Current" view.
        BackupFileType type = BackupFileType.fromCode(fileType);
        return this.dbHandler.getBackupFile("Current", fileKey, type);
    }

    /**
     * getAllChildClouds already includes grandchildren, and each child also recurses, so a deep
     * descendant is stopped more than once. The null check makes the repeats harmless.
     */
    public void stopKeepAlive(boolean includeChild) {
        if (includeChild) {
            Map clouds = this.getAllChildClouds();
            for (String key : (Set<String>) clouds.keySet()) {
                ((RemoteBDB$Cloud) clouds.get(key)).stopKeepAlive(true);
            }
        }

        if (this.keepAliveTask != null) {
            this.keepAliveTask.stop();
            this.keepAliveTask = null;
        }
    }

    /**
     * Keep-alive runs only for a non-writable handler. The task object is reused, but each call
     * starts a new thread on it.
     */
    public void startKeepAlive(boolean includeChild) {
        if (includeChild) {
            Map clouds = this.getAllChildClouds();
            for (String key : (Set<String>) clouds.keySet()) {
                ((RemoteBDB$Cloud) clouds.get(key)).startKeepAlive(true);
            }
        }

        if (this.dbHandler.isWritable()) {
            return;
        }

        if (this.keepAliveTask == null) {
            this.keepAliveTask = new RemoteBDB$Cloud$KeepAliveTask(this, 1000L);
        }

        new Thread(this.keepAliveTask, "[RemoteBDB.KeepAlive]").start();
    }

    public void finishIndex() throws com.ixdaria.afc.bfs.cloud.IndexDbException {
        this.dbHandler.finish();
    }

    /**
     * The overloads below differ in which flags they fix. This one uploads children without
     * finalizing and then finalizes this index, releasing the cloud managers.
     */
    public UploadOutcome uploadIndexToJobs(ArrayList<String> skipKeys, boolean finalize, boolean upload, boolean stopAtFirst, boolean uploadLogs) {
        return this.uploadIndexWithOptions(skipKeys, finalize, upload, stopAtFirst, uploadLogs, true);
    }

    public UploadOutcome uploadIndexWithOptions(ArrayList<String> skipKeys, boolean finalize, boolean upload, boolean stopAtFirst, boolean uploadLogs, boolean releaseClouds) {
        return this.uploadIndexWithHooks(skipKeys, finalize, upload, stopAtFirst, uploadLogs, releaseClouds, this.createUploadOptions(), this.createUploadTargets());
    }

    /**
     * Children are first uploaded with every flag off, which closes them without finalizing. This
     * index then runs with the given flags.
     */
    public UploadOutcome uploadIndexWithHooks(ArrayList<String> skipKeys, boolean finalize, boolean upload, boolean stopAtFirst, boolean uploadLogs, boolean releaseClouds, UploadOptions options, ArrayList<UploadHook> hooks) {
        this.uploadToChildClouds(skipKeys, false, false, false, false, false, false, options, hooks);
        return this.uploadIndexToDestinations(null, false, finalize, upload, stopAtFirst, uploadLogs, releaseClouds, options, hooks);
    }

    public synchronized UploadOutcome uploadIndex(boolean finalize) {
        return this.uploadIndexOptions(finalize, false, true);
    }

    public synchronized UploadOutcome uploadIndexOptions(boolean finalize, boolean stopAtFirst, boolean uploadLogs) {
        return this.uploadIndexFlags(finalize, stopAtFirst, uploadLogs, true);
    }

    /**
     * The finalize flag also serves as the upload flag, so a non-final call never uploads.
     */
    public synchronized UploadOutcome uploadIndexFlags(boolean finalize, boolean stopAtFirst, boolean uploadLogs, boolean releaseClouds) {
        return this.uploadIndexInternal(finalize, finalize, stopAtFirst, uploadLogs, releaseClouds);
    }

    public synchronized UploadOutcome uploadIndexInternal(boolean finalize, boolean upload, boolean stopAtFirst, boolean uploadLogs, boolean releaseClouds) {
        return this.uploadIndexWithListeners(finalize, upload, stopAtFirst, uploadLogs, releaseClouds, this.createUploadOptions(), this.createUploadTargets());
    }

    public synchronized UploadOutcome uploadIndexWithTargets(boolean finalize, boolean stopAtFirst, boolean uploadLogs, boolean releaseClouds, UploadOptions options, ArrayList<UploadHook> hooks) {
        return this.uploadIndexWithListeners(finalize, finalize, stopAtFirst, uploadLogs, releaseClouds, options, hooks);
    }

    public synchronized UploadOutcome uploadIndexWithListeners(boolean finalize, boolean upload, boolean stopAtFirst, boolean uploadLogs, boolean releaseClouds, UploadOptions options, ArrayList<UploadHook> hooks) {
        return this.uploadIndexToDestinations(null, finalize, finalize, upload, stopAtFirst, uploadLogs, releaseClouds, options, hooks);
    }

    /**
     * Closes and optionally finalizes every remaining child and then this index. On finalize with
     * upload it archives logs, uploads the index files once, records the job, and sends logs to
     * the server once. The event listener is removed and the cloud managers are optionally
     * released in every case. The returned outcome is null unless an upload was attempted.
     */
    public synchronized UploadOutcome uploadIndexToDestinations(ArrayList<String> skipKeys, boolean loadSubIndexes, boolean finalize, boolean upload, boolean stopAtFirst, boolean uploadLogs, boolean releaseClouds, UploadOptions options, ArrayList<UploadHook> hooks) {
        try {
            UploadOutcome outcome = null;
            // Children always use stop-at-first-success here, whatever the caller passed.
            this.uploadToChildClouds(skipKeys, loadSubIndexes, finalize, upload, true, releaseClouds, false, options, hooks);
            if (finalize && !this.indexFinalized && this.dbHandler != null) {
                // The job reference is switched to the current job at the sequence one below the
                // handler's, before close commits the database.
                this.switchJobRef(this.jobId, this.dbHandler.getSequence() - 1);
            }

            this.stopKeepAlive(false);

            try {
                if (this.dbHandler != null) {
                    if (RemoteBDB.debugMode) {
                        this.dbHandler.printDebugInfo();
                    }

                    // Closing with finalize is what makes the index ready for upload.
                    // archiveIndexFile then zips that closed state.
                    this.dbHandler.close(finalize);
                    this.indexFinalized = true;
                    if (finalize) {
                        this.archiveIndexFile();
                    }

                    // A remote job's main index is compacted after closing, and its db folder is
                    // removed further down once the info database closes.
                    if (this.isRemoteJob() && !this.isSubIndex()) {
                        this.dbHandler.compact();
                    }
                }

                if (this.backupInfoDb != null) {
                    try {
                        if (this.vacuumOnClose) {
                            this.backupInfoDb.vacuum();
                        }

                        this.backupInfoDb.close();
                        if (this.isRemoteJob() && !this.isSubIndex()) {
                            FileUtil.deleteRecursive(this.dbFolder);
                        }
                    } catch (Exception e) {
                        throw new IOException(e);
                    }
                }

                // Only a finalizing upload touches logs and remote files. A client-side run first
                // archives old job logs under the backup set's log folder.
                if (finalize && upload) {
                    if (!this.backupSet.isRunOnServer()) {
                        File logHome = new File(this.project.getSettingHome(), "log");
                        this.archiveBackupSetLogFiles(new File(logHome, this.backupSet.getID()));
                    }

                    if (this.uploadedJobId != null) {
                        String indexPath = this.indexDbFile.getAbsolutePath();
                        throw new IOException("Index \"" + indexPath + "\" cannot be uploaded more than once to backup job " + this.uploadedJobId);
                    }

                    // After a successful upload the job is recorded in the profile and further
                    // uploads are skipped until reopen clears the flag.
                    if (!this.indexUploadPending) {
                        outcome = this.uploadIndexFiles(stopAtFirst, options, hooks);
                        if (outcome.isSuccess()) {
                            this.uploadedJobId = this.jobId;
                            this.recordLastUploadedJob();
                            this.indexUploadPending = true;
                        }
                    }

                    if (uploadLogs && this.project.isIxdaria() && !this.infoUploaded) {
                        uploadLogFilesToServer(this.project, this.backupSet, this.event);
                        this.infoUploaded = true;
                    }

                    // The db folder is deleted after upload whether or not any upload succeeded.
                    FileUtil.deleteRecursive(this.dbFolder);
                }
            } finally {
                this.eventSource.removeListener(this.eventListener);
                if (releaseClouds) {
                    this.releaseDestinations();
                }
            }

            return outcome;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Saves "this key to the current job" as the destination's last uploaded job in the user
     * profile. Only this instance's key is written. Nothing happens when the set or destination is
     * gone from the profile, or for a remote job's main index. Non-IO failures are wrapped in
     * IOException.
     */
    protected void recordLastUploadedJob() throws IOException {
        try {
            User userProfile = this.project.getUserProfile();
            BackupSet currentSet = userProfile.getBackupSet(this.backupSet.getID());
            AbstractDestination currentDest = currentSet != null ? currentSet.getDestination(this.destination.getId()) : null;
            if (currentDest == null) {
                return;
            }

            if (this.isRemoteJob() && !this.isSubIndex()) {
                return;
            }

            IndexJobMap jobMap = new IndexJobMap();
            jobMap.put(this.cloudKey, this.jobId);
            currentDest.getStatistics().setLastIndexUploadedBackupJobID(jobMap.toText());
            userProfile.writeDestinationSettingsForLastIndexUploadedBackupJobOnly(this.project, this.backupSet.getID(), this.destination.getID());
        } catch (IOException e) {
            throw e;
        } catch (Throwable e) {
            throw new IOException(e);
        }
    }

    /**
     * Applies a job change to this handler only when it is writable. For sets with sub-indexes the
     * children are loaded, and jobs other than BACKUP are also applied to each direct child, over
     * a copy of the map.
     */
    public void applyBackupJobChange(String absJobRef, IConstant.BackupJobType jobType, IConstant.ProductType prodType, com.ixdaria.alrero.JobCallback callback) throws com.ixdaria.obc.core.bset.file.IndexException {
        if (!this.dbHandler.isWritable()) {
            return;
        }
        this.dbHandler.applyBackupJob(absJobRef, jobType, prodType, callback);
        if (!this.backupSet.isSubIndexType()) {
            return;
        }
        this.loadSubIndexes(false);
        if (IConstant.BackupJobType.BACKUP != jobType) {
            synchronized (this.childClouds) {
                for (RemoteBDB$Cloud childCloud : new ArrayList<>(this.childClouds.values())) {
                    if (childCloud == null) {
                        continue;
                    }
                    childCloud.getDbHandler().applyBackupJob(absJobRef, jobType, prodType, callback);
                }
            }
        }
    }

    /**
     * Releases every manager in index order until the list ends. Local disk managers are left
     * alone.
     */
    public void releaseDestinations() {
        int i = 0;
        while (this.cloudDestinations != null) {
            CloudManager cloudManager;
            try {
                cloudManager = this.cloudDestinations.getCloudManager(i);
            } catch (IndexOutOfBoundsException e) {
                return;
            }

            if (!(cloudManager instanceof com.alrero.backup.LocalDiskManager)) {
                cloudManager.release();
            }
            i++;
        }
    }

    public UploadOptions createUploadOptions() {
        return new UploadOptions(this.backupSet);
    }

    /**
     * Log upload adds two hooks for the current job, one of them built from the backup set.
     * Without log upload the list is empty.
     */
    public ArrayList<UploadHook> createUploadTargets() {
        ArrayList targets = new ArrayList<>();
        if (this.uploadLogFiles) {
            targets.add(new UploadHook(this.jobId, false, this.backupSet));
            targets.add(new UploadHook(this.jobId, true, true));
        }

        return targets;
    }

    /**
     * Ensures the current index folder exists on the destination. On first creation it moves any
     * file whose name starts with "index" out of the legacy folder. Failures are retried up to
     * maxRetry times with logged waits, and the last failure is rethrown. An interrupted wait is
     * ignored and counts as a retry.
     */
    private void moveIndexFilesToFolder(CloudManager cloudManager) throws com.ixdaria.afc.bfs.cloud.CloudException {
        com.ixdaria.afc.util.RetryPolicy retry = new com.ixdaria.afc.util.RetryPolicy(com.ixdaria.afc.util.RetryPolicy.DEFAULT, 2, CloudManager.maxRetry, CloudManager.retryIntervalMinutes * 60 * 1000);
        int i = 0;
        while (i <= CloudManager.maxRetry) {
            try {
                String indexPath = this.getIndexFolderPath(cloudManager);
                if (cloudManager.exists(indexPath)) {
                    return;
                }

                cloudManager.createDirectory(indexPath);
                String legacyPath = this.getLegacyIndexFolderPath(cloudManager);
                com.ixdaria.afc.db.tmp.FileListIterator it = cloudManager.listFolder(legacyPath);
                if (it != null) {
                    try {
                        while (it.hasNext()) {
                            FileAttribute fa = (FileAttribute) it.next();
                            if (fa.getFileSystemObjectType() != FileSystemObjectType.FILE) {
                                continue;
                            }
                            String name = fa.getName();
                            if (!name.startsWith("index")) {
                                continue;
                            }
                            cloudManager.renameTo(legacyPath, name, indexPath, name);
                        }
                    } finally {
                        it.close();
                    }
                }

                return;
            } catch (Throwable e) {
                if (retry.isExhausted()) {
                    throw e;
                }

                if (this.event != null) {
                    int retryCount = retry.getRetryCount();
                    long interval = retry.getNextInterval();
                    String failure = "Failed to move index files to \"blocks\" folder.";
                    // The wait is shown in seconds, and the retry number is 1-based out of
                    // maxRetry.
                    String message = MessageRegistry.instance.getMessage("BS_GENERAL_MSG", this.project.getLocale(), new Object[]{failure, MessageRegistry.instance.getMessage("WILL_RETRY_AFTER", this.project.getLocale(), new Object[]{Long.valueOf(interval / 1000L), Integer.valueOf(retryCount + 1), Integer.valueOf(CloudManager.maxRetry)})});
                    String reasonMessage = MessageRegistry.instance.getMessage("MSG_WITH_REASON", this.project.getLocale(), new Object[]{failure, e.getMessage()});
                    LogEntry logEntry = new LogEntry();
                    logEntry.message = message;
                    logEntry.detail = "";
                    logEntry.level = -1;
                    this.event.fireLogBackupEvent(logEntry);
                    this.event.fireLogInfoEvent(message);
                    this.event.fireLogHideInfoEvent(reasonMessage);
                }

                try {
                    retry.waitNext(this);
                } catch (InterruptedException ie) {
                }
                i++;
            }
        }
    }

    /**
     * Walks each job folder under the backup set's log folder and archives its old .log files. Any
     * failure is written to the system log and does not stop the upload.
     */
    private void archiveBackupSetLogFiles(File backupSetLogHome) {
        if (backupSetLogHome == null) {
            return;
        }

        String lid = "[RemoteBDB.cloud.archiveBackupSetLogFiles]";
        if (this.project == null) {
            throw new RuntimeException(lid + " Project info cannot be NULL.");
        }

        SystemLogger log = this.project.getSystemLogger();
        long currentTime = System.currentTimeMillis();

        try {
            com.ixdaria.ani.fsutil.DirectoryIterator children = com.ixdaria.ani.fsutil.DirectoryIterator.open(backupSetLogHome.getAbsolutePath());
            try {
                while (children.hasNext()) {
                    ChildFile child = children.next();
                    if (child.isDirectory()) {
                        String jobLogName = child.getName();
                        this.archiveOldLogFiles(new File(backupSetLogHome, jobLogName), currentTime);
                    }
                }
            } finally {
                children.close();
            }
        } catch (Throwable e) {
            log.error(lid, "Report", MessageRegistry.instance.getMessage("ARCHIVE_BSET_LOG_FILES_FAILED", this.project.getLocale(), new Object[]{e.getMessage()}));
        }
    }

    /**
     * A .log file is archived once its age since last modification reaches archiveAgeMillis.
     * Directories are skipped.
     */
    private void archiveOldLogFiles(File srcHome, long currentTime) {
        com.ixdaria.ani.fsutil.DirectoryIterator children = com.ixdaria.ani.fsutil.DirectoryIterator.open(srcHome.getAbsolutePath());
        try {
            while (children.hasNext()) {
                ChildFile child = children.next();
                String fileName = child.getName();
                if (!child.isDirectory() && fileName.endsWith(".log") && currentTime - child.getLastModified() >= RemoteBDB.archiveAgeMillis) {
                    this.archiveLogFile(srcHome, fileName);
                }
            }
        } finally {
            children.close();
        }
    }

    /**
     * Copies the log into an "archive" sub-folder, compresses the copy, and then deletes the
     * original. If the delete fails after the copy, the failure is only logged.
     */
    private void archiveLogFile(File srcHome, String fileName) {
        String lid = "[RemoteBDB.cloud.archiveLogFile]";
        if (this.project == null) {
            throw new RuntimeException(lid + " Project info cannot be NULL.");
        }

        SystemLogger log = this.project.getSystemLogger();
        File srcLog = new File(srcHome, fileName);
        File archiveHome = new File(srcHome, "archive");
        File dstLog = new File(archiveHome, fileName);
        log.info(lid, "Report", MessageRegistry.instance.getMessage("START_ARCHIVE_LOG_FILE", this.project.getLocale(), new Object[]{srcHome.getPath(), com.ixdaria.afc.util.DateUtil.format(new Date(srcHome.lastModified()))}));

        try {
            FileUtil.copy(srcLog, dstLog);
            log.info(lid, "Report", MessageRegistry.instance.getMessage("ARCHIVING_LOG_FILE", this.project.getLocale(), new Object[]{dstLog.getAbsolutePath()}));
            LogArchiver.compress(dstLog);
            if (!FileUtil.delete(srcLog)) {
                throw new IOException("Failed to delete " + srcLog.getAbsolutePath() + ".");
            }
        } catch (Throwable e) {
            log.error(lid, "Report", MessageRegistry.instance.getMessage("ARCHIVE_LOG_FILE_FAILED", this.project.getLocale(), new Object[]{dstLog.getAbsolutePath(), e.getMessage()}));
        }
    }

    /**
     * Uploads this index to each destination in order. The upload record, full or incremental, is
     * built once and reused. After each destination it decides whether to stop and whether to sync
     * logs. The finally block removes the delta file, the checksum file, and every file or folder
     * in the index folder other than .db files and the "subindex" and "db" folders.
     */
    private UploadOutcome uploadIndexFiles(boolean stopAtFirst, UploadOptions options, ArrayList<UploadHook> hooks) {
        String lid = "[RemoteBDB.cloud.uploadFilesToDestination]";
        UploadOutcome outcome = null;
        String indexPath = this.indexDbFile.getAbsolutePath();
        File indexFile = new File(indexPath);
        // The checksum file takes the delta file name for the current job plus ".chk", in the same
        // folder as the index.
        File checksumFile = new File(indexFile.getParent(), this.getDeltaFileName(indexFile.getName(), this.jobId) + ".chk");
        IndexFileRecord record = null;

        try {
            int i = 0;
            while (true) {
                CloudManager cloudManager;
                try {
                    cloudManager = this.cloudDestinations.getCloudManager(i);
                } catch (IndexOutOfBoundsException e) {
                    return outcome;
                }

                long destID = this.cloudDestinations.getDestinationId(i);
                AbstractDestination dest = this.backupSet.getDestination(Long.toString(destID));
                String destName = dest.getName();
                String destType = dest.getTypeName();
                if (record == null) {
                    try {
                        // A failed delta generation, including a missing previous checksum, falls
                        // back to a full upload.
                        if (this.shouldUploadFullIndex(indexFile)) {
                            record = new IndexFileRecord(indexFile.getName(), indexFile.getAbsolutePath(), indexFile.length(), indexFile.lastModified(), -1L, "F", checksumFile.getAbsolutePath());
                        } else {
                            record = this.createIncrementalDelta(indexFile, checksumFile);
                        }
                    } catch (Exception e) {
                        this.event.fireLogHideInfoEvent("Upload full index file because failed to generate incremental index. Reason=" + e.getMessage());
                        record = new IndexFileRecord(indexFile.getName(), indexFile.getAbsolutePath(), indexFile.length(), indexFile.lastModified(), -1L, "F", checksumFile.getAbsolutePath());
                    }
                }

                outcome = this.uploadIndexToDestination(cloudManager, destName, destID, record, options, hooks);
                // Stop-at-first applies only to a child index of a pool outside a remote job.
                // After one successful member the remaining members are not uploaded.
                if (stopAtFirst && this.parentCloud != null && outcome.isSuccess() && !this.cloudDestinations.isSingleDestination() && !this.isRemoteJob()) {
                    return outcome;
                }

                // Logs are synced after a clean upload to a single destination or to the pool's
                // last member, or after any successful upload. A pool outside a remote job stops
                // after the first member that synced logs.
                if (!stopAtFirst && !outcome.hasError() && (this.cloudDestinations.isSingleDestination() || cloudManager.equals(this.cloudDestinations.getCloudManager(this.cloudDestinations.size() - 1)) || outcome.isSuccess())) {
                    boolean uploadLogFile = this.project.isUploadLogFilesToDest(this, cloudManager, destName);
                    String localLogHome = this.getLogFolder();
                    String remoteLogHome = this.getRemoteLogFolderPath(cloudManager);
                    if (!this.skipLogSync && uploadLogFile) {
                        if (!com.ixdaria.afc.cloud.IConstant.Cloud.OBS.name().equals(destType)) {
                            this.uploadLogFilesToDestination(cloudManager, destName, localLogHome, remoteLogHome);
                            if (!this.cloudDestinations.isSingleDestination() && !this.isRemoteJob()) {
                                return outcome;
                            }
                        }
                    } else {
                        String msg = MessageRegistry.instance.getMessage("SKIP_SYNC_LOG_FILES_TO_DEST", this.project.getLocale(), new Object[]{destName, localLogHome, remoteLogHome});
                        this.project.getSystemLogger().info(lid, "Report", msg);
                    }
                }
                i++;
            }
        } finally {
            // Type "F" means the record points at the live index.db, so only a delta file ("I") is
            // deleted here.
            if (record != null && !"F".equals(record.getType())) {
                new File(record.getPath()).delete();
            }

            checksumFile.delete();
            File indexHome = new File(indexFile.getParent());
            for (File subFile : indexHome.listFiles()) {
                String name = subFile.getName();
                if (subFile.isDirectory()) {
                    if (!"subindex".equals(name) && !"db".equals(name)) {
                        this.event.fireLogHideInfoEvent("Delete excessive folder \"" + name + "\" in \"" + indexHome.getAbsolutePath() + "\"");
                        FileUtil.deleteRecursive(subFile);
                    }
                } else if (!name.endsWith(".db")) {
                    this.event.fireLogHideInfoEvent("Delete excessive files \"" + name + "\" in \"" + indexHome.getAbsolutePath() + "\"");
                    subFile.delete();
                }
            }
        }
    }

    /**
     * Decides between a full file and a delta. A full file is chosen when direct upload is off,
     * the set is multi-host, a full upload is forced, the remote index is missing, the file is 1
     * GiB or smaller, no metadata exists, or no full entry is found. Otherwise the first full
     * entry in the chain decides: older than 7,776,000,000 ms (90 × 24 × 3600 × 1000) means full.
     */
    private boolean shouldUploadFullIndex(File indexFile) {
        if (!this.isDirectUploadEnabled()) {
            this.event.fireLogHideInfoEvent("Upload full index file because direct upload not supported");
            return true;
        }
        if (this.backupSet.isMultipleHostBackupSet()) {
            this.event.fireLogHideInfoEvent("Upload full index file for all multiple host backup set");
            return true;
        }
        if (!this.forceFullUpload && !this.remoteIndexMissing) {
            if (!this.isLargeEnoughForDelta(indexFile)) {
                this.event.fireLogHideInfoEvent("Upload full index file because index file is smaller than minimum delta file size");
                return true;
            }

            IndexFileInfo lastIndex = this.getIndexMetadata();
            if (lastIndex == null) {
                this.event.fireLogHideInfoEvent("Upload full index file because no index metadata file found");
                return true;
            }

            for (IndexFileEntry entry : lastIndex.getEntries()) {
                if ("F".equals(entry.getType())) {
                    long lastFullTime = com.ixdaria.afc.util.DateUtil.parse(entry.getJobId(), "yyyy-MM-dd-HH-mm-ss").getTime();
                    boolean upload = System.currentTimeMillis() - lastFullTime > 7776000000L;
                    if (upload) {
                        this.event.fireLogHideInfoEvent("Upload full index file because index upload before 90 days. Last full=" + entry.getJobId());
                    }

                    return upload;
                }
            }

            this.event.fireLogHideInfoEvent("Upload full index file because no full index found in job info");
            return true;
        }
        this.event.fireLogHideInfoEvent("Upload full index file because delta chain broken or force by debug option");
        return true;
    }

    // Delta upload is only used for index files larger than 1 GB.
    private boolean isLargeEnoughForDelta(File indexFile) {
        // The comparison is strict, so a file of exactly 1073741824 bytes still goes up whole.
        // directUploadIndexFile uses the same test to decide whether a full upload should also
        // produce a checksum file.
        return indexFile.length() > 1073741824L;
    }

    /**
     * A remote job's main index uploads nothing and returns an empty outcome. Otherwise the index
     * is uploaded first, and the db files are uploaded for each hook marked as a db target only
     * when the index upload has no error.
     */
    private UploadOutcome uploadIndexToDestination(CloudManager cloudManager, String destName, long destID, IndexFileRecord record, UploadOptions options, ArrayList<UploadHook> hooks) {
        if (this.isRemoteJob() && !this.isSubIndex()) {
            return new UploadOutcome(null, null);
        }
        UploadOutcome outcome = this.uploadIndexFilesToDestination(cloudManager, destName, destID, record, hooks);
        if (outcome.hasError()) {
            return outcome;
        }
        if (hooks != null) {
            for (UploadHook hook : hooks) {
                if (hook.dbTarget) {
                    this.uploadDbFilesToDestination(cloudManager, destName, destID, hook);
                }
            }
        }
        return outcome;
    }

    /**
     * Direct upload splits the targets into mirror and direct. Direct targets go first, and their
     * outcome is returned if there are no mirror targets. Mirror targets are synced folder-wide
     * with the index filter, skipping db-target hooks. On failure the error is stored in the
     * outcome, and the error event fires only for a single destination or the pool's last member.
     */
    private UploadOutcome uploadIndexFilesToDestination(CloudManager cloudManager, String destName, long destID, IndexFileRecord record, List<? extends UploadOptions> optionsList) {
        UploadOutcome outcome = new UploadOutcome(null, null);
        List mirrorUploads = new LinkedList<>();
        List directUploads = new LinkedList<>();
        if (this.isDirectUploadEnabled()) {
            for (UploadOptions options : optionsList) {
                if (options.isMirrorUpload()) {
                    mirrorUploads.add(options);
                    continue;
                }
                directUploads.add(options);
            }
        } else {
            mirrorUploads.addAll(optionsList);
        }

        if (!directUploads.isEmpty()) {
            outcome = this.directUploadIndexFiles(cloudManager, destName, destID, record, directUploads);
            if (mirrorUploads.isEmpty()) {
                return outcome;
            }
        }

        String indexHome = this.indexFolder.getAbsolutePath();
        String destFolders = "";

        try {
            for (UploadOptions options : (List<UploadOptions>) mirrorUploads) {
                if (options instanceof UploadHook && ((UploadHook) options).dbTarget) {
                    continue;
                }
                boolean deleteExtraFiles = options.isDeleteExtraFiles();
                String destPath = options.getDestinationPath(this, cloudManager);
                if (!cloudManager.exists(destPath)) {
                    cloudManager.createDirectory(destPath);
                }

                String message = MessageRegistry.instance.getMessage("START_MIRROR_INDEX_FILES_TO_DEST", this.project.getLocale(), new Object[]{destName, indexHome, destPath});
                LogEntry logEntry = new LogEntry();
                logEntry.message = message;
                logEntry.detail = "";
                logEntry.level = -1;
                this.event.fireLogBackupEvent(logEntry);
                this.event.fireLogInfoEvent(new com.ixdaria.afc.event.LogMessage("INFO", message));
                destFolders = destFolders + (!"".equals(destFolders) ? ", " : "") + destPath;
                com.ixdaria.afc.cloud.TransferMonitor monitor = UploadOptions.createMonitor(true, "UploadIndex from '" + indexHome + "' to '" + destPath + "'");
                cloudManager.mirrorUp(UploadOptions.getIndexFileFilter(), monitor, indexHome, destPath, true, true, false, deleteExtraFiles);
                // The outcome carries the uploaded index.db's attribute when the monitor saw that
                // file.
                FileAttribute fa = monitor.getFileAttribute(this.indexDbFile.getName());
                if (fa != null) {
                    outcome.setFileAttribute(fa);
                }
            }

            return outcome;
        } catch (Throwable e) {
            String prefix = RemoteBDB.debugMode ? "[RemoteBDB.cloud.uploadIndexFilesToDestination] " : "";
            String msg = prefix + MessageRegistry.instance.getMessage("MSG_WITH_REASON", MessageRegistry.instance.getMessage("REMOTEBDB_UPLOAD_CACHED_INDEX_FILE_FAILED", this.project.getLocale(), new Object[]{indexHome, destFolders, cloudManager.toString()}), e.getMessage() + ", stack: " + StackTraceUtil.getStackTrace(e, true));
            LogEntry logEntry = new LogEntry();
            logEntry.message = msg;
            logEntry.detail = "";
            logEntry.level = -1;
            this.event.fireLogBackupEvent(logEntry);
            if (this.cloudDestinations.isSingleDestination() || cloudManager.equals(this.cloudDestinations.getCloudManager(this.cloudDestinations.size() - 1))) {
                this.event.fireLogErrorEvent(msg);
            }

            outcome.setError(e);
            return outcome;
        }
    }

    /**
     * Uploads the backup info database folder. With direct upload this goes through
     * uploadDbFilesDirect. Otherwise the folder is mirrored with the db filter under a fixed key
     * string. A missing db folder is a no-op, and a monitor without the db file's attribute counts
     * as failure.
     */
    private UploadOutcome uploadDbFilesToDestination(CloudManager cloudManager, String destName, long destID, UploadOptions options) {
        if (this.isDirectUploadEnabled()) {
            return this.uploadDbFilesDirect(cloudManager, destName, destID, options);
        }
        if (this.dbFolder == null) {
            return new UploadOutcome(null, null);
        }

        String destPath = options.getDestinationPath(this, cloudManager);
        String dbHome = this.dbFolder.getAbsolutePath();

        try {
            if (!cloudManager.exists(destPath)) {
                cloudManager.createDirectory(destPath);
            }

            String message = MessageRegistry.instance.getMessage("START_MIRROR_INDEX_FILES_TO_DEST", this.project.getLocale(), new Object[]{destName, dbHome, destPath});
            LogEntry logEntry = new LogEntry();
            logEntry.message = message;
            logEntry.detail = "";
            logEntry.level = -1;
            this.event.fireLogBackupEvent(logEntry);
            this.event.fireLogInfoEvent(new com.ixdaria.afc.event.LogMessage("INFO", message));
            String fileName = FileUtil.getName(this.backupInfoDb.getPath());
            com.ixdaria.afc.cloud.TransferMonitor monitor = UploadOptions.createMonitor(true, "UploadDbFiles from '" + dbHome + "' to '" + destPath + "'");
            cloudManager.mirrorUpWithKey(UploadOptions.getDbFileFilter(), monitor, dbHome, destPath, true, true, false, options.isDeleteExtraFiles(), "NncIHI+Tuwndc6AkZt0jXsuRj1GZGqvpOdq31EivbWI=");
            FileAttribute fa = monitor.getFileAttribute(fileName);
            if (fa == null) {
                throw new Exception("Failed to get info of upload index file " + fileName);
            }
            return new UploadOutcome(fa, null);
        } catch (Throwable e) {
            String prefix = RemoteBDB.debugMode ? "[RemoteBDB.cloud.uploadDbFilesToDestination] " : "";
            String msg = prefix + MessageRegistry.instance.getMessage("MSG_WITH_REASON", MessageRegistry.instance.getMessage("REMOTEBDB_UPLOAD_CACHED_INDEX_FILE_FAILED", this.project.getLocale(), new Object[]{dbHome, destPath, cloudManager.toString()}), e.getMessage() + ", stack: " + StackTraceUtil.getStackTrace(e, true));
            LogEntry logEntry = new LogEntry();
            logEntry.message = msg;
            logEntry.detail = "";
            logEntry.level = -1;
            this.event.fireLogBackupEvent(logEntry);
            if (this.cloudDestinations.isSingleDestination() || cloudManager.equals(this.cloudDestinations.getCloudManager(this.cloudDestinations.size() - 1))) {
                this.event.fireLogErrorEvent(msg);
            }
            return new UploadOutcome(null, e);
        }
    }

    /**
     * Writes the user profile as "<host>-yyyy-MM-dd.xml.cgz" into the destination's profile folder
     * with the given key, creating the folder first. Local disk output is wrapped in a
     * CloudOutputStream. Failures are logged and never thrown.
     */
    public void saveProfileToDestination(CloudManager cloudManager, String destName, String profileKey) {
        String profileFile = this.getProfileFilePath(cloudManager);
        String profileFolder = FileUtil.getParent(profileFile);

        try {
            String message = MessageRegistry.instance.getMessage("START_SAVE_PROFILE_TO_DEST", this.project.getLocale(), new Object[]{destName, profileFile});
            LogEntry logEntry = new LogEntry();
            logEntry.message = message;
            logEntry.detail = "";
            logEntry.level = -1;
            this.event.fireLogBackupEvent(logEntry);
            this.event.fireLogInfoEvent(message);
            if (!cloudManager.exists(profileFolder)) {
                cloudManager.createDirectory(profileFolder);
            }

            profileFile = profileFile + ".cgz";
            OutputStream out = cloudManager.openOutputStream(profileFile, true, true, profileKey, true);

            try {
                if (cloudManager instanceof com.alrero.backup.LocalDiskManager) {
                    out = new com.ixdaria.afc.cloud.CloudOutputStream(out, this.cloudConfig);
                }

                this.project.writeUserProfile(out);
            } finally {
                out.close();
            }
        } catch (Throwable e) {
            String prefix = RemoteBDB.debugMode ? "[RemoteBDB.cloud.saveProfileToDestination] " : "";
            String msg = prefix + MessageRegistry.instance.getMessage("REMOTEBDB_SAVE_PROFILE_FAILED", this.project.getLocale(), new Object[]{profileFile, cloudManager.toString()}) + " " + e.getMessage();
            LogEntry logEntry = new LogEntry();
            logEntry.message = msg;
            logEntry.detail = "";
            logEntry.level = -1;
            this.event.fireLogBackupEvent(logEntry);
            this.event.fireLogInfoEvent(msg);
        }
    }

    /**
     * Flushes every job log writer under the event's read lock, so the synced files are complete,
     * then syncs the local log folder to the destination. Failures are only logged.
     */
    private void uploadLogFilesToDestination(CloudManager cloudManager, String destName, String localHome, String remoteHome) {
        String lid = "[RemoteBDB.cloud.uploadLogFilesToDestination]";
        SystemLogger log = this.project.getSystemLogger();

        try {
            log.info(lid, "Report", MessageRegistry.instance.getMessage("START_SYNC_LOG_FILES_TO_DEST", this.project.getLocale(), new Object[]{destName, localHome, remoteHome}));
            if (this.event != null) {
                Lock readLock = this.event.getReadLock();
                readLock.lock();

                try {
                    for (Object listener : this.event.getListeners()) {
                        if (!(listener instanceof com.alrero.backupcmd.LogListener)) {
                            continue;
                        }
                        JobLogger logWriter = ((com.alrero.backupcmd.LogListener) listener).getLogWriter();
                        if (logWriter != null) {
                            logWriter.flush();
                        }
                    }
                } finally {
                    readLock.unlock();
                }
            }

            cloudManager.syncFolder(localHome, remoteHome, true, true, true, true);
        } catch (Throwable e) {
            log.error(lid, "Report", MessageRegistry.instance.getMessage("REMOTEBDB_SYNC_LOG_FILES_FAILED", this.project.getLocale(), new Object[]{localHome, remoteHome, cloudManager.toString()}) + e.getMessage());
        }
    }

    public static boolean uploadLogFilesToServer(ProjectInfo project, BackupSet backupSet, BackupSetEvent event) {
        return uploadLogFilesToServerWithList(project, backupSet, event, null);
    }

    /**
     * Each of the four uploads runs even after an earlier one fails, because the compound
     * assignment always evaluates its right side. The last-upload time advances only when all four
     * succeed, and the service upload returns false when the manager is not a remote one or no
     * service home exists.
     */
    public static boolean uploadLogFilesToServerWithList(ProjectInfo project, BackupSet backupSet, BackupSetEvent event, List<File> changedLogFiles) {
        boolean status = true;
        status &= syncLogFilesToServer(project, backupSet, event, changedLogFiles);
        status &= uploadStatisticsFilesToServer(project, backupSet.getLastUploadLogToServerTime());
        status &= uploadSystemLogFilesToServer(project, backupSet.getLastUploadLogToServerTime());
        status &= uploadServiceLogFilesToServer(project);
        if (status) {
            setLastUploadLogToServerTime(project, backupSet, System.currentTimeMillis());
        }

        return status;
    }

    /**
     * Flushes job log writers, then uploads log folders under the user identifier on the server.
     * That means non-numeric folders plus this set's own folder, followed by the top-level log
     * files. Backup set and project must be non-null. Other failures are logged and return false.
     */
    private static boolean syncLogFilesToServer(ProjectInfo project, BackupSet backupSet, BackupSetEvent event, List<File> changedLogFiles) {
        String lid = "[RemoteBDB.cloud.uploadLogFilesToServer]";
        if (project == null) {
            throw new RuntimeException(lid + " Project info cannot be NULL.");
        }
        if (backupSet == null) {
            throw new RuntimeException(lid + " Backup set cannot be NULL.");
        }

        long lastUploadTime = backupSet.getLastUploadLogToServerTime();
        SystemLogger log = project.getSystemLogger();

        try {
            log.info(lid, "Report", MessageRegistry.instance.getMessage("START_SYNC_LOG_FILES_TO_SERVER", project.getLocale()));
            if (event != null) {
                Lock readLock = event.getReadLock();
                readLock.lock();

                try {
                    for (Object listener : event.getListeners()) {
                        if (!(listener instanceof com.alrero.backupcmd.LogListener)) {
                            continue;
                        }
                        JobLogger logWriter = ((com.alrero.backupcmd.LogListener) listener).getLogWriter();
                        if (logWriter != null) {
                            logWriter.flush();
                        }
                    }
                } finally {
                    readLock.unlock();
                }
            }

            com.ixdaria.afc.cloud.obs.ObsManager obsMgr = project.getObsManager();
            String localHome = project.getLogDir().getPath();
            String folder = ProjectInfo.getUserIdentifier();
            com.ixdaria.ani.fsutil.DirectoryIterator children = com.ixdaria.ani.fsutil.DirectoryIterator.open(localHome);

            try {
                while (children.hasNext()) {
                    ChildFile child = children.next();
                    String folderName = child.getName();
                    boolean includeBackupLogs = true;
                    boolean includeSystemLogs = true;
                    // Numerically named folders belong to other backup sets and are skipped. The
                    // exception is this set's id.
                    if (child.isDirectory() && (!folderName.matches("[\\-]?\\d+") || folderName.equals(backupSet.getID()))) {
                        // "System" excludes backup logs and uses the set's last upload time.
                        // "Scheduler" uploads regardless of time, with -1, and excludes system
                        // logs. The -1 stays in lastUploadTime for the folders after it.
                        if (folderName.equalsIgnoreCase("System")) {
                            lastUploadTime = backupSet.getLastUploadLogToServerTime();
                            includeBackupLogs = false;
                        }

                        if (folderName.equalsIgnoreCase("Scheduler")) {
                            lastUploadTime = -1L;
                            includeSystemLogs = false;
                        }

                        syncLogFolderFiltered(obsMgr, localHome, folder, "log", folderName, true, changedLogFiles, lastUploadTime, includeBackupLogs, includeSystemLogs);
                    }
                }
            } finally {
                children.close();
            }

            // The final call covers only files directly in the log root, without recursion.
            syncLogFolder(obsMgr, localHome, folder, "log", null, false, changedLogFiles, lastUploadTime);
            return true;
        } catch (Throwable e) {
            log.error(lid, "Report", MessageRegistry.instance.getMessage("FAILED_TO_SYNC_LOG_FILES_TO_SERVER_FAILED", project.getLocale()) + e.getMessage());
            return false;
        }
    }

    private static void syncLogFolder(com.ixdaria.afc.cloud.obs.ObsManager obsMgr, String localHome, String folder, String remoteHome, String subFolder, boolean recursive, List<File> changedLogFiles, long lastUploadTime) throws com.ixdaria.afc.bfs.cloud.CloudException {
        syncLogFolderWithFlag(obsMgr, localHome, folder, remoteHome, subFolder, recursive, changedLogFiles, lastUploadTime, true);
    }

    private static void syncLogFolderWithFlag(com.ixdaria.afc.cloud.obs.ObsManager obsMgr, String localHome, String folder, String remoteHome, String subFolder, boolean recursive, List<File> changedLogFiles, long lastUploadTime, boolean includeBackupLogs) throws com.ixdaria.afc.bfs.cloud.CloudException {
        syncLogFolderFiltered(obsMgr, localHome, folder, remoteHome, subFolder, recursive, changedLogFiles, lastUploadTime, includeBackupLogs, true);
    }

    /**
     * With no change list, uploads by modification time. With one, uploads just the changed files
     * under this folder, and falls back to the time-based upload when none of them lie under it.
     */
    private static void syncLogFolderFiltered(com.ixdaria.afc.cloud.obs.ObsManager obsMgr, String localHome, String folder, String remoteHome, String subFolder, boolean recursive, List<File> changedLogFiles, long lastUploadTime, boolean includeBackupLogs, boolean includeSystemLogs) throws com.ixdaria.afc.bfs.cloud.CloudException {
        if (changedLogFiles == null) {
            obsMgr.uploadLogs(localHome, folder, remoteHome, subFolder, recursive, lastUploadTime, includeBackupLogs, includeSystemLogs);
            return;
        }
        List changedLogFilePaths = collectRelativePaths(changedLogFiles, subFolder != null ? FileUtil.join(localHome, subFolder) : localHome, recursive);
        if (changedLogFilePaths.size() > 0) {
            obsMgr.uploadSelectedLogs(localHome, folder, remoteHome, subFolder, recursive, false, true, RemoteBDB.toFileList(changedLogFilePaths), ".*", lastUploadTime, includeBackupLogs, includeSystemLogs);
        } else {
            obsMgr.uploadLogs(localHome, folder, remoteHome, subFolder, recursive, lastUploadTime, includeBackupLogs, includeSystemLogs);
        }
    }

    /**
     * Keeps the files that lie under parentRoot, with that prefix stripped. Recursive mode walks
     * up every parent, while non-recursive mode accepts only a direct parent. For example, with
     * root "/L/7", the file "/L/7/a/x.log" is kept only when recursive, after the walk goes
     * "/L/7/a" and then "/L/7".
     */
    private static List<String> collectRelativePaths(List<File> changedLogFiles, String parentRoot, boolean recursive) {
        ArrayList changedLogFilePaths = new ArrayList<>();
        if (changedLogFiles != null) {
            for (File file : changedLogFiles) {
                String path = file.getPath();
                String current = path;
                while (current.length() > parentRoot.length()) {
                    current = FileUtil.getParent(current);
                    if (current.equals(parentRoot)) {
                        changedLogFilePaths.add(StringUtil.stripPrefix(path, parentRoot));
                        break;
                    }
                    if (!recursive) {
                        break;
                    }
                }
            }
        }

        return changedLogFilePaths;
    }

    /**
     * Uploads the statistics folder, without recursion, for files changed since the given time.
     * Failures are logged and return false.
     */
    private static boolean uploadStatisticsFilesToServer(ProjectInfo project, long lastUploadTime) {
        String lid = "[RemoteBDB.cloud.uploadStatisticsFilesToServer]";
        if (project == null) {
            throw new RuntimeException(lid + " Project info cannot be NULL.");
        }
        SystemLogger log = project.getSystemLogger();

        try {
            log.info(lid, "Report", MessageRegistry.instance.getMessage("START_SYNC_STATISTICS_FILES_TO_SERVER", project.getLocale()));
            project.getObsManager().uploadFolder(project.getStatisticsHome().getPath(), ProjectInfo.getUserIdentifier(), "statistics", lastUploadTime, false);
            return true;
        } catch (Throwable e) {
            log.error(lid, "Report", MessageRegistry.instance.getMessage("FAILED_TO_SYNC_STATISTICS_FILES_TO_SERVER_FAILED", project.getLocale()) + e.getMessage());
            return false;
        }
    }

    /**
     * Uploads only the "IntegrityCheck" and "SpaceFreeUp" folders under the system home,
     * recursively, since the given time.
     */
    public static boolean uploadSystemLogFilesToServer(ProjectInfo project, long lastUploadTime) {
        String lid = "[RemoteBDB.cloud.uploadSystemLogFilesToServer]";
        if (project == null) {
            throw new RuntimeException(lid + " Project info cannot be NULL.");
        }
        SystemLogger log = project.getSystemLogger();

        try {
            log.info(lid, "Report", MessageRegistry.instance.getMessage("START_SYNC_SYSTEM_LOG_FILES_TO_SERVER", project.getLocale()));
            com.ixdaria.afc.cloud.obs.ObsManager obsMgr = project.getObsManager();
            String localHome = project.getSystemHome().getPath();
            String folder = ProjectInfo.getUserIdentifier();
            com.ixdaria.ani.fsutil.DirectoryIterator children = com.ixdaria.ani.fsutil.DirectoryIterator.open(localHome);

            try {
                while (children.hasNext()) {
                    ChildFile child = children.next();
                    String logType = child.getName();
                    if (child.isDirectory() && (logType.equals("IntegrityCheck") || logType.equals("SpaceFreeUp"))) {
                        obsMgr.uploadSubFolder(localHome, folder, "system", logType, true, lastUploadTime);
                    }
                }
            } finally {
                children.close();
            }

            return true;
        } catch (Throwable e) {
            log.error(lid, "Report", MessageRegistry.instance.getMessage("FAILED_TO_SYNC_SYSTEM_LOG_FILES_TO_SERVER", project.getLocale()) + e.getMessage());
            return false;
        }
    }

    /**
     * Needs a remote server manager and a service home. Otherwise it returns false without
     * uploading. The "log" folder goes up recursively regardless of time, and a top-level
     * "home.txt" is uploaded by name pattern.
     */
    private static boolean uploadServiceLogFilesToServer(ProjectInfo project) {
        String lid = "[RemoteBDB.cloud.uploadServiceLogFilesToServer]";
        if (project == null) {
            throw new RuntimeException(lid + " Project info cannot be NULL.");
        }
        SystemLogger log = project.getSystemLogger();

        try {
            com.ixdaria.afc.cloud.obs.ObsManager obsMgr = project.getObsManager();
            if (!(obsMgr instanceof com.ixdaria.afc.cloud.obs.RemoteObsManager)) {
                return false;
            }
            com.ixdaria.afc.cloud.obs.RemoteObsManager serverObsMgr = (com.ixdaria.afc.cloud.obs.RemoteObsManager) obsMgr;
            File serviceRoot = project.getServiceHome();
            if (serviceRoot == null) {
                return false;
            }
            String localHome = serviceRoot.getPath();
            log.info(lid, "Report", MessageRegistry.instance.getMessage("START_SYNC_SERVICE_LOG_FILES_TO_SERVER", project.getLocale()));
            String folder = ProjectInfo.getUserIdentifier();
            com.ixdaria.ani.fsutil.DirectoryIterator children = com.ixdaria.ani.fsutil.DirectoryIterator.open(localHome);

            try {
                while (children.hasNext()) {
                    ChildFile child = children.next();
                    String logType = child.getName();
                    if (child.isDirectory()) {
                        if (logType.equals("log")) {
                            serverObsMgr.uploadServiceFolder(CloudManager.getDefaultExecutor(), localHome, folder, "service", logType, true, -1L, true, false);
                        }
                        continue;
                    }
                    if (logType.equals("home.txt")) {
                        serverObsMgr.uploadServiceFiles(localHome, folder, "service", "", false, false, true, null, ".+home\\.txt$");
                    }
                }
            } finally {
                children.close();
            }

            return true;
        } catch (Throwable e) {
            log.error(lid, "Report", MessageRegistry.instance.getMessage("FAILED_TO_SYNC_SERVICE_LOG_FILES_TO_SERVER", project.getLocale()) + e.getMessage());
            return false;
        }
    }

    /**
     * Uploads one job log. Its folder relative to the log root, with "/" separators, becomes the
     * remote sub-folder. A file name that does not parse as "yyyy-MM-dd-HH-mm-ss" in the US locale
     * uses the flagged variant of the upload call.
     */
    public static boolean uploadCurrentJobLogFileToServer(ProjectInfo project, File currentJobLogFile) {
        String lid = "[RemoteBDB.cloud.uploadCurrentJobLogFileToServer]";
        if (project == null) {
            throw new RuntimeException(lid + " Project info cannot be NULL.");
        }
        SystemLogger log = project.getSystemLogger();

        try {
            log.info(lid, "Report", MessageRegistry.instance.getMessage("START_SYNC_LOG_FILES_TO_SERVER", project.getLocale()));
            com.ixdaria.afc.cloud.obs.ObsManager obsMgr = project.getObsManager();
            File logRoot = project.getLogDir();
            if (logRoot == null) {
                return false;
            }
            String localHome = logRoot.getPath();
            String folder = ProjectInfo.getUserIdentifier();
            String filePath = StringUtil.stripPrefix(currentJobLogFile.getPath(), localHome);
            String fileFolder = FileUtil.getParent(filePath);
            if (fileFolder != null) {
                fileFolder = StringUtil.replace(fileFolder, FileUtil.separatorOf(filePath), "/");
            }

            String remoteHome = StringUtil.stripPrefix(fileFolder, "/");
            String logFileName = FileUtil.getName(filePath);
            int endingIdx = logFileName.lastIndexOf(".");
            String jobName = endingIdx >= 0 ? logFileName.substring(0, endingIdx) : logFileName;
            Date jobStartTime = com.ixdaria.afc.util.DateUtil.parseWithLocale(jobName, "yyyy-MM-dd-HH-mm-ss", Locale.US, TimeZone.getDefault());
            if (jobStartTime == null) {
                obsMgr.uploadMatchingFilesWithFlag(localHome, folder, "log", remoteHome != null ? remoteHome : "", false, false, true, null, RemoteBDB.toFileNamePattern(new String[]{logFileName}), 0L, false);
            } else {
                obsMgr.uploadMatchingFiles(localHome, folder, "log", remoteHome != null ? remoteHome : "", false, false, true, null, RemoteBDB.toFileNamePattern(new String[]{logFileName}), 0L);
            }

            return true;
        } catch (Throwable e) {
            log.error(lid, "Report", MessageRegistry.instance.getMessage("FAILED_TO_SYNC_LOG_FILES_TO_SERVER_FAILED", project.getLocale()) + e.getMessage());
            return false;
        }
    }

    /**
     * Updates the set inside the live user profile rather than the passed copy. A failed write is
     * ignored, so the time stays only in memory.
     */
    public static void setLastUploadLogToServerTime(ProjectInfo project, BackupSet inBackupSet, long lastUploadLogToServerTime) {
        User userProfile = project.getUserProfile();
        String backupSetId = inBackupSet.getID();
        BackupSet backupSet = userProfile.getBackupSet(backupSetId);
        if (backupSet != null) {
            backupSet.setLastUploadLogToServerTime(lastUploadLogToServerTime);

            try {
                userProfile.writeLastUploadLogToServerTime(project, backupSetId);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Sends a snapshot copy so the shared ProgressInfo is not changed by the send. The last-sent
     * time is updated even on failure. Session errors propagate and all others are swallowed.
     * Child indexes share the parent's ProgressInfo, hence the lock on it.
     */
    public void updateProgress(String step, long totalFileCount, long backupFileCount, long uploadedFileCount, long totalFileSize, long backupFileSize, long uploadedFileSize) throws com.ixdaria.afc.cloud.CloudSessionException {
        synchronized (this.progressInfo) {
            ProgressInfo clone = this.progressInfo.copy();
            clone.setStep(step);
            clone.setTotalFileCount(totalFileCount);
            clone.setBackupFileCount(backupFileCount);
            clone.setUploadedFileCount(uploadedFileCount);
            clone.setTotalFileSize(totalFileSize);
            clone.setBackupFileSize(backupFileSize);
            clone.setUploadedFileSize(uploadedFileSize);

            try {
                this.project.getObsManager().sendProgress(clone);
            } catch (com.ixdaria.afc.cloud.CloudSessionException e) {
                throw e;
            } catch (Throwable e) {
            } finally {
                this.progressInfo.setLastSentTime(System.currentTimeMillis());
            }
        }
    }

    /**
     * Accumulates local counters rather than replacing them. Called through addProgressTo by the
     * handler, it runs under the same lock as updateProgress.
     */
    private void addProgress(String step, long totalFileCount, long backupFileCount, long uploadedFileCount, long totalFileSize, long backupFileSize, long uploadedFileSize, long lastUpdatedTime) {
        synchronized (this.progressInfo) {
            this.progressInfo.setStep(step);
            this.progressInfo.setLocalTotalFileCount(this.progressInfo.getLocalTotalFileCount() + totalFileCount);
            this.progressInfo.setLocalBackupFileCount(this.progressInfo.getLocalBackupFileCount() + backupFileCount);
            this.progressInfo.setLocalUploadedFileCount(this.progressInfo.getLocalUploadedFileCount() + uploadedFileCount);
            this.progressInfo.setLocalTotalFileSize(this.progressInfo.getLocalTotalFileSize() + totalFileSize);
            this.progressInfo.setLocalBackupFileSize(this.progressInfo.getLocalBackupFileSize() + backupFileSize);
            this.progressInfo.setLocalUploadedFileSize(this.progressInfo.getLocalUploadedFileSize() + uploadedFileSize);
            this.progressInfo.setLastUpdatedTime(lastUpdatedTime);
        }
    }

    public CloudDestinationSet getDestinationList() {
        return this.cloudDestinations;
    }

    public IndexDatabase getDbHandler() {
        return this.dbHandler;
    }

    public String getLegacyIndexFolderPath(CloudManager cloudManager) {
        return cloudManager.resolveFilePath(null, com.ixdaria.afc.bfs.cloud.IndexPathUtil.getIndexSourceDir(this.backupSet.getID()));
    }

    public String getIndexFolderPath(CloudManager cloudManager) {
        return cloudManager.resolveFilePath(null, com.ixdaria.afc.bfs.cloud.IndexPathUtil.getIndexDir(this.backupSet.getID()));
    }

    private String getRemoteLogFolderPath(CloudManager cloudManager) {
        return cloudManager.resolveFilePath(null, com.ixdaria.afc.bfs.cloud.CloudPathUtil.getLogDir(this.backupSet.getID()));
    }

    private String getProfileFilePath(CloudManager cloudManager) {
        return cloudManager.resolveFilePath(com.ixdaria.afc.bfs.cloud.CloudPathUtil.getProfileDir(), com.ixdaria.alrero.HostInfo.getHostName() + com.ixdaria.afc.util.DateUtil.formatWithPattern(new Date(), "-yyyy-MM-dd") + ".xml");
    }

    /**
     * A local sub-index lives under its parent's home folder. For example, home "/h" with folder
     * name "index/subindex/P" gives "/h/index/subindex/P". A remote job resolves under its own
     * home folder.
     */
    public String getLocalIndexFolder() {
        return resolveIndexPath(!this.isRemoteJob() && this.isSubIndex() ? this.parentCloud.homeFolder.getAbsolutePath() : this.homeFolder.getAbsolutePath(), this.indexFolderName);
    }

    public static String getIndexFolderForSet(BackupSet backupSet, AbstractDestination destination) {
        File workFile = new File(backupSet.getWorkingDir(), backupSet.getID());
        String workDirPath = workFile.getAbsolutePath();
        String relativeWorkDirPath = backupSet.getRelativeTempFolder(destination, workDirPath);
        return buildIndexPath(relativeWorkDirPath);
    }

    public static String buildIndexPath(String parent) {
        return resolveIndexPath(parent, "index");
    }

    /**
     * A null folder name falls back to "index".
     */
    public static String resolveIndexPath(String parent, String indexFolderName) {
        return new File(parent, indexFolderName != null ? indexFolderName : "index").getAbsolutePath();
    }

    private String getLogFolder() {
        return new File(this.project.getLogDir(), this.backupSet.getID()).getPath();
    }

    @Override
    public String toString() {
        return "Cloud{dest2Cloud=" + this.cloudDestinations + ", cldbsc=" + this.dbHandler + '}';
    }

    /**
     * The index file's extension comes from "<prefix>.xml" when that config exists and parses.
     * Otherwise it is ".b2b".
     */
    private String resolveIndexFileName(String prefix) {
        File config = new File(this.indexFolder, prefix + ".xml");
        if (!config.exists()) {
            return prefix + ".b2b";
        }
        try {
            BlockDBConfig configuration = new BlockDBConfig(config.getAbsolutePath());
            return prefix + configuration.getFileExtension();
        } catch (com.ixdaria.afc.db.bdb.ConfigException e) {
            return prefix + ".b2b";
        }
    }

    public synchronized int getIndexRecordCount() {
        return this.dbHandler.getRecordCount();
    }

    public RemoteBDB$Cloud getParentCloud() {
        return this.parentCloud;
    }

    /**
     * Returns a flattened copy of all descendants keyed by index key, so callers can iterate
     * without holding locks. A descendant's entry replaces an earlier one with the same key. Each
     * level's lock is held while the child's lock is taken.
     */
    public HashMap<String, RemoteBDB$Cloud> getAllChildClouds() {
        HashMap clouds;
        synchronized (this.childClouds) {
            clouds = new HashMap<>();
            clouds.putAll(this.childClouds);
            for (Map.Entry entry : this.childClouds.entrySet()) {
                RemoteBDB$Cloud child = (RemoteBDB$Cloud) entry.getValue();
                if (child != null && child.childClouds.size() > 0) {
                    clouds.putAll(child.getAllChildClouds());
                }
            }
        }
        return clouds;
    }

    /**
     * Uses the platform file separator, because the result is a local folder relative to the home
     * folder.
     */
    public static String buildSubIndexFolder(String indexKey) {
        return "index" + File.separator + "subindex" + File.separator + indexKey;
    }

    public void addChildCloud(String indexKey, RemoteBDB$Cloud cloud) {
        if (indexKey == null) {
            return;
        }
        synchronized (this.childClouds) {
            this.childClouds.put(indexKey, cloud);
        }
    }

    public void removeChildCloud(String indexKey) {
        if (indexKey == null) {
            return;
        }
        synchronized (this.childClouds) {
            this.childClouds.remove(indexKey);
        }
    }

    /**
     * Optionally loads the sub-indexes, then uploads each child whose key is not in skipKeys. Each
     * result is collected and the child is removed from the map, while skipped children stay. The
     * loop runs over a copy, so removing entries is safe for the iteration.
     */
    private ArrayList<UploadOutcome> uploadToChildClouds(ArrayList<String> skipKeys, boolean loadSubIndexes, boolean finalize, boolean upload, boolean stopAtFirst, boolean uploadLogs, boolean releaseClouds, UploadOptions options, ArrayList<UploadHook> hooks) {
        if (loadSubIndexes) {
            this.loadSubIndexes(false);
        }

        ArrayList results;
        synchronized (this.childClouds) {
            results = new ArrayList<>();
            for (RemoteBDB$Cloud child : new ArrayList<>(this.childClouds.values())) {
                if (child != null && (skipKeys == null || !skipKeys.contains(child.cloudKey))) {
                    try {
                        if (false) {
                            throw (IOException) null;
                        }
                        results.add(child.uploadIndexWithListeners(finalize, upload, stopAtFirst, uploadLogs, releaseClouds, options, hooks));
                    } catch (IOException e) {
                        results.add(new UploadOutcome(null, e));
                    }

                    this.childClouds.remove(child.cloudKey);
                }
            }
        }
        return results;
    }

    public RemoteBDB$Cloud findCloud(String indexKey, BackupSetEvent event) {
        return this.findCloudOrSkip(indexKey, event, true);
    }

    public RemoteBDB$Cloud findCloudOrSkip(String indexKey, BackupSetEvent event, boolean create) {
        return this.findOrOpenCloud(indexKey, event, create, false);
    }

    /**
     * Child indexes created through this path inherit this index's need for a full index.
     */
    public RemoteBDB$Cloud findOrOpenCloud(String indexKey, BackupSetEvent event, boolean create, boolean rebuild) {
        return this.findOrCreateCloud(indexKey, event, create, rebuild, this.needsFullIndex);
    }

    /**
     * Returns an existing child with an open handler after retargeting its events and reopening
     * it. Otherwise, when create is set, it builds, opens and registers a new sub-index. A missing
     * index, a skip or a missing cloud file gives null. Other failures become IndexException. A
     * null key gives null.
     */
    public RemoteBDB$Cloud findOrCreateCloud(String indexKey, BackupSetEvent event, boolean create, boolean rebuild, boolean forceFullIndex) {
        try {
            if (indexKey == null) {
                return null;
            }
            synchronized (this.childClouds) {
                HashMap clouds = this.getAllChildClouds();
                if (clouds != null && clouds.containsKey(indexKey)) {
                    RemoteBDB$Cloud child = (RemoteBDB$Cloud) clouds.get(indexKey);
                    if (child != null && child.getDbHandler() != null) {
                        child.setEvent(event);
                        child.reopen(false, rebuild);
                        return child;
                    }
                }

                if (!create) {
                    return null;
                }

                try {
                    RemoteBDB$Cloud child = this.createChildCloud(indexKey);
                    child.openIndex(false, rebuild, forceFullIndex);
                    this.addChildCloud(indexKey, child);
                    return child;
                } catch (Throwable e) {
                    if (CloudManager.isCausedByAny(e, new Class[]{com.ixdaria.afc.bfs.cloud.IndexNotFoundException.class, SkipException.class, com.ixdaria.afc.cloud.CloudFileNotFoundException.class})) {
                        return null;
                    }
                    throw new com.ixdaria.obc.core.bset.file.IndexException(e.getMessage(), e);
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * The child shares this index's destination, progress info, flags and canonical home folder,
     * with an empty job comment.
     */
    protected RemoteBDB$Cloud createChildCloud(String indexKey) throws IOException {
        return new RemoteBDB$Cloud$SubIndex(this, this, indexKey, this.project, this.backupSet, this.destination.getId(), this.homeFolder.getCanonicalPath(), this.event, this.jobId, this.jobType, "", this.cloudConfig, this.progressInfo, this.validationLevel, this.uploadLogFiles, this.indexCheckEnabled, this.backupInfoEnabled);
    }

    /**
     * Builds a delta of the current index against the previous upload's checksum and writes a new
     * checksum file for the next delta at the same time. The CRC32 of the whole index is recorded
     * with the "I" record. Without a previous checksum it throws DeltaException, and the caller
     * then uploads a full file.
     */
    private IndexFileRecord createIncrementalDelta(File indexFile, File checksumFile) throws com.alrero.backupcmd.DeltaException, IOException {
        File incrementalFile = new File(indexFile.getParent(), this.getDeltaFileName(indexFile.getName(), this.jobId));
        InputStream srcChecksum = this.openInFileDeltaStream();
        if (srcChecksum != null) {
            this.event.fireLogHideInfoEvent("Generate incremental delta for index " + indexFile.getAbsolutePath() + " since " + this.lastBackupJobId);
            com.ixdaria.afc.delta.ChecksumGenerator checksumGenerator = this.createDeltaOptions();
            DataOutputStream dstChecksum = new DataOutputStream(com.ixdaria.afc.io.FileStreams.openOutput(checksumFile.getAbsolutePath()));
            checksumGenerator.setOutput(dstChecksum);
            InputStream indexIn = com.ixdaria.afc.io.InputStreams.open(indexFile.getAbsolutePath(), true, indexFile.length(), true, false, false, com.ixdaria.afc.io.InputStreams.DEFAULT_MODE);
            com.ixdaria.afc.io.ChecksumInputStream checkedIn = new com.ixdaria.afc.io.ChecksumInputStream(indexIn, new CRC32());

            try {
                new com.ixdaria.afc.delta.DeltaGenerator(checksumGenerator, new com.ixdaria.afc.delta.TaskMonitor(), indexFile.getAbsolutePath(), indexFile.length(), "", incrementalFile, srcChecksum, -1, checkedIn, true).execute();
            } finally {
                checkedIn.close();
                dstChecksum.close();
                srcChecksum.close();
            }

            return new IndexFileRecord(indexFile.getName(), incrementalFile.getPath(), indexFile.length(), indexFile.lastModified(), checkedIn.getChecksum().getValue(), "I", checksumFile.getAbsolutePath());
        }
        throw new com.alrero.backupcmd.DeltaException(MessageRegistry.instance.getMessage("BS_DELTA_BLOCK_NO_CHECKSUM", this.project.getLocale(), new Object[]{indexFile.getAbsolutePath()}));
    }

    /**
     * In-file deltas need metadata version 2 or above, otherwise DeltaException. A checksum
     * attribute with zero size or time, or none at all, returns null.
     */
    private InputStream openInFileDeltaStream() throws com.alrero.backupcmd.DeltaException {
        IndexFileInfo metadata = this.getIndexMetadata();
        if (metadata != null && this.metadataVersion >= 2) {
            FileAttribute remoteChecksumAttr = metadata.getChecksumAttribute();
            if (remoteChecksumAttr != null && remoteChecksumAttr.getSize() > 0L && remoteChecksumAttr.getLastModified() > 0L) {
                return this.downloadFromAnyDestination(metadata.getSubPath(), remoteChecksumAttr);
            }
            return null;
        }
        throw new com.alrero.backupcmd.DeltaException("Metadata version does not support in-file delta");
    }

    /**
     * Scans at most maxIndexCandidates job ids in sorted order and returns the first one that is
     * earlier than the current job and has an index on some destination. The ids are fixed-width
     * digit groups, so the string comparison follows time order. Returns null when nothing
     * qualifies.
     */
    private String findLatestValidJob(String currentJobId) throws com.ixdaria.afc.bfs.cloud.CloudException {
        int maxCandidates = RemoteBDB.maxIndexCandidates;
        String validJobId = null;
        ArrayList jobIds = this.listBackupJobIds();
        if (jobIds.isEmpty()) {
            return null;
        }

        int limit = Math.min(jobIds.size(), maxCandidates);
        for (int i = 0; i < limit; i++) {
            String jobId = (String) jobIds.get(i);
            if ((currentJobId == null || "".equals(currentJobId) || jobId.compareTo(currentJobId) < 0) && this.hasIndexInAnyDestination(jobId)) {
                validJobId = jobId;
                break;
            }
        }

        return validJobId;
    }

    /**
     * Checks for index/<job>, plus subindex/<path> for a sub-index, on each destination. It
     * returns true on the first hit.
     */
    private boolean hasIndexInAnyDestination(String jobId) throws com.ixdaria.afc.bfs.cloud.CloudException {
        String subPart = "";
        if (this.subIndexPath != null) {
            subPart = "subindex/" + this.subIndexPath;
        }

        int i = 0;
        while (true) {
            CloudManager cloudManager;
            try {
                cloudManager = this.cloudDestinations.getCloudManager(i);
            } catch (IndexOutOfBoundsException e) {
                return false;
            }

            String indexFolder = this.getIndexFolderPath(cloudManager);
            if (cloudManager.exists(indexFolder + cloudManager.getSeparator() + jobId + ("".equals(subPart) ? "" : cloudManager.getSeparator() + subPart))) {
                return true;
            }
            i++;
        }
    }

    /**
     * Opens the previous job's checksum from the first destination that can serve it. Failures are
     * logged and the next destination is tried. Returns null when none can.
     */
    private InputStream downloadFromAnyDestination(String subPath, FileAttribute checksumAttr) {
        int i = 0;
        while (i < this.cloudDestinations.size()) {
            CloudManager cloudManager = this.cloudDestinations.getCloudManager(i);
            String indexFolder = this.getIndexFolderPath(cloudManager);
            String checkPath = indexFolder + cloudManager.getSeparator() + this.lastBackupJobId + ("".equals(subPath) ? "" : cloudManager.getSeparator() + subPath);

            try {
                return cloudManager.openInputStream(cloudManager, checkPath, checksumAttr, false, false, cloudManager.getDestinationSettings().getEncryptKey());
            } catch (Throwable e) {
                this.event.fireLogHideInfoEvent("The file is currently unavailable, will download the index files by listing. Path = \"" + cloudManager.getFilePath(indexFolder, checksumAttr) + "\". Reason=" + e.getMessage());
                i++;
            }
        }

        return null;
    }

    /**
     * Returns the first recorded file for this index's metadata key: "" for the main index,
     * "subindex/<path>" for a sub-index.
     */
    private IndexFileInfo getIndexMetadata() {
        HashMap metadata = this.getMetadataMap();
        if (metadata != null) {
            String key = "";
            if (this.subIndexPath != null) {
                key = "subindex/" + this.subIndexPath;
            }

            ArrayList files = (ArrayList) metadata.get(key);
            if (files != null && files.size() > 0) {
                return (IndexFileInfo) files.get(0);
            }
        }

        return null;
    }

    public RemoteBDB$Cloud getBackupFolder(String backupSetId, String backupFolder) {
        return this.getBackupFolderForPath(backupSetId, backupFolder, false);
    }

    public RemoteBDB$Cloud getBackupFolderForPath(String backupSetId, String backupFolder, boolean rebuild) {
        BackupFile backupFile = null;

        try {
            backupFile = this.getDbHandler().findFile(backupSetId, backupFolder, BackupFileType.DIR, null, false, false, false, rebuild);
        } catch (com.ixdaria.obc.core.bset.file.IndexAccessException e) {
        }

        return this.getCloudForBackupFile(backupFile, backupFolder, rebuild);
    }

    public RemoteBDB$Cloud getCloudForFile(BackupFile backupFile) {
        return this.getCloudForBackupFile(backupFile, backupFile.getFullPath(), false);
    }

    /**
     * Resolution order: a null folder gives this index. A directory with an index link opens that
     * linked child, where a mailbox marked "ROOT" uses its own full path as the link. Next comes
     * the child whose key is the longest prefix of the folder. Otherwise this index. For example,
     * with keys "/a" and "/a/b", the folder "/a/b/c" resolves to "/a/b".
     */
    private RemoteBDB$Cloud getCloudForBackupFile(BackupFile backupFile, String backupFolder, boolean rebuild) {
        if (backupFolder == null) {
            return this;
        }
        if (backupFile != null) {
            String indexLink = backupFile.getIndexLink();
            if (Constant$Office365DummyFolder.MAILBOX.name().equals(backupFile.getExtType()) && "ROOT".equals(indexLink)) {
                indexLink = backupFile.getFullPath();
            }

            if (backupFile.isDir() && indexLink != null && !"".equals(indexLink) && !"ROOT".equals(indexLink)) {
                RemoteBDB$Cloud linkedCloud = this.findOrOpenCloud(indexLink, this.event, true, rebuild);
                if (linkedCloud != null) {
                    return linkedCloud;
                }
            }
        }

        String foundKey = null;
        HashMap clouds = this.getAllChildClouds();
        for (String key : (Set<String>) clouds.keySet()) {
            if (backupFolder.startsWith(key) && (foundKey == null || key.length() > foundKey.length())) {
                foundKey = key;
            }
        }

        if (foundKey != null) {
            RemoteBDB$Cloud cloud = (RemoteBDB$Cloud) clouds.get(foundKey);
            if (cloud != null && cloud.getDbHandler() != null) {
                cloud.reopen(false, rebuild);
                return cloud;
            }
        }

        return this;
    }

    public String getCloudKey() {
        return this.cloudKey;
    }

    public String getDisplayName() {
        return this.cloudKey != null ? this.cloudKey : "main";
    }

    public String getSubIndexPath() {
        return this.subIndexPath;
    }

    /**
     * A child that has lost its key, or an instance without a parent, is treated as a main index.
     */
    public boolean isSubIndex() {
        return this.parentCloud != null && this.cloudKey != null;
    }

    /**
     * Applies only to a main index of a remote job or of a set with sub-indexes. The first call
     * walks the handler's sub-index folders and opens a child for each. Later calls just reopen
     * the children already loaded.
     */
    public void loadSubIndexes(boolean rebuild) {
        if (!this.isRemoteJob() && !this.backupSet.isSubIndexType() || this.isSubIndex()) {
            return;
        }
        if (this.subIndexesLoaded) {
            synchronized (this.childClouds) {
                for (String key : this.childClouds.keySet()) {
                    this.childClouds.get(key).reopen(false, rebuild);
                }
            }
            return;
        }

        this.subIndexesLoaded = true;
        com.ixdaria.afc.bfs.BackupFileIterator subFolders = this.dbHandler.listSubIndexFolders();
        try {
            while (subFolders.hasNext()) {
                BackupFile dir = subFolders.nextFile();
                this.getCloudForBackupFile(dir, dir.getFullPath(), rebuild);
            }
        } finally {
            subFolders.close();
        }
    }

    /**
     * A remote job's key that already matches subIndexPattern is used verbatim, as switchToJob
     * takes it from remote folder names. Any other key is encoded with SubIndexKey, passing
     * whether the parent's handler is writable.
     */
    public String resolveSubIndexPath(String indexKey) {
        if (indexKey != null && this.isRemoteJob() && this.subIndexPattern.matcher(indexKey).matches()) {
            return indexKey;
        }
        return encodeSubIndexPath(this.parentCloud, indexKey);
    }

    public static String encodeSubIndexPath(RemoteBDB$Cloud parentCloud, String indexKey) {
        return com.ixdaria.afc.bfs.cloud.SubIndexKey.encode(indexKey, parentCloud != null && parentCloud.getDbHandler().isWritable());
    }

    /**
     * Picks the first job in sorted order. When that is the fallback and there are others, the
     * second one is picked. An empty list or any failure gives the fallback.
     */
    private String findDefaultJobId() {
        String fallback = this.getFallbackJobId();

        try {
            ArrayList jobs = this.dbHandler.listBackupJobs();
            if (jobs.isEmpty()) {
                return fallback;
            }
            Collections.sort(jobs, IConstant.JOB_ID_COMPARATOR);
            String jobId = (String) jobs.get(0);
            if (jobs.size() > 1 && jobId.equals(fallback)) {
                jobId = (String) jobs.get(1);
            }

            return jobId;
        } catch (Throwable e) {
            return fallback;
        }
    }

    public boolean isRemoteOnly() {
        return false;
    }

    /**
     * Rebuilds one index file from its metadata chain. Entries are processed chronologically, and
     * each one is downloaded only when the local copy's time or size differs. The full entry
     * becomes the base and the incremental entries become deltas. Deltas are merged into a ".tmp"
     * file, CRC-checked when enabled, and swapped into place. Every downloaded part is deleted in
     * finally.
     */
    private void restoreIndexFile(IndexFileInfo fileInfo, File targetFile) {
        try {
            File localFolder = targetFile.getParentFile();
            ArrayList deltaSources = new ArrayList<>();
            File sourceFile = null;
            com.ixdaria.afc.delta.TaskMonitor deltaEvents = new com.ixdaria.afc.delta.TaskMonitor();
            DeltaListener listener = new DeltaListener(this);
            deltaEvents.addListener(listener);
            String backupJobId = fileInfo.getBackupJobId();
            deltaEvents.fireInfoEvent("Restore index file on BackupJob \"" + backupJobId + "\"");

            try {
                List entries = fileInfo.getEntries();
                Collections.sort(entries, IndexFileEntry.CHRONOLOGICAL);
                String dbFileName = fileInfo.getFileName();
                File baseFile = null;

                try {
                    for (IndexFileEntry entry : (List<IndexFileEntry>) entries) {
                        String entryJobId = entry.getJobId();
                        String fileName = this.getDeltaFileName(dbFileName, entryJobId);
                        FileAttribute fa = new FileAttribute();
                        // The remote name is the db file name for the full entry and the delta
                        // name otherwise. Locally every part uses the delta name, so the base
                        // never collides with the target file.
                        fa.setName("F".equals(entry.getType()) ? dbFileName : fileName);
                        fa.setSize(entry.getSize());
                        fa.setLastModified(entry.getLastModified());
                        fa.setCRC(entry.getCrc());
                        fa.setFileSystemObjectType(FileSystemObjectType.FILE);
                        fa.setGzip(true);
                        fa.setEncrypt(true);
                        File localFile = new File(localFolder, fileName);
                        long destID = entry.getDestinationId();

                        try {
                            if (!localFile.exists() || localFile.lastModified() != fa.getLastModified() || localFile.length() != fa.getSize()) {
                                this.downloadIndexFile(entryJobId, fileInfo.getSubPath(), fa, localFile, destID);
                                localFile.setLastModified(fa.getLastModified());
                            }

                            if ("F".equals(entry.getType())) {
                                sourceFile = localFile;
                            } else {
                                deltaSources.add(new com.ixdaria.afc.delta.DeltaFileInfo(localFile, fa.getSize()));
                            }
                        } catch (Throwable e) {
                            localFile.delete();
                            if (CloudManager.isCausedBy(e, com.ixdaria.afc.bfs.cloud.IndexCorruptedException.class)) {
                                throw new com.ixdaria.afc.bfs.cloud.IndexCorruptedException(e.getMessage(), e);
                            }

                            if (CloudManager.isCausedByAny(e, new Class[]{ZipException.class, UtilException.NotInGZIPFormatException.class})) {
                                throw new com.ixdaria.afc.bfs.cloud.IndexCorruptedException(e.getMessage(), e);
                            }

                            this.event.fireLogInfoEvent("Index file \"" + (this.subIndexPath == null ? "" : "/" + this.subIndexPath + "/") + fileName + "\" does not exist on destination during merging.");
                            throw new com.ixdaria.afc.bfs.cloud.IndexNotFoundException(e.getMessage());
                        }

                        deltaEvents.fireInfoEvent("Finished to restore index file on BackupJob. Number of delta: " + deltaSources.size());
                    }

                    if (!deltaSources.isEmpty()) {
                        File tempFile = new File(targetFile.getAbsolutePath() + ".tmp");
                        OutputStream out = com.ixdaria.afc.io.FileStreams.openOutput(tempFile.getAbsolutePath());
                        CRC32 crc = null;
                        int crcMode = fileInfo.getCrcMode();
                        // CRC mode 0 or -1 turns off verification of the merged result.
                        if (crcMode != 0 && crcMode != -1) {
                            crc = new CRC32();
                            out = new CheckedOutputStream(out, crc);
                        }

                        com.ixdaria.afc.io.BufferedRandomAccessFile baseIn = new com.ixdaria.afc.io.BufferedRandomAccessFile(sourceFile, "r", 12, 33554432, 20, 0, true, 0);
                        try {
                            new com.alrero.backupcmd.DeltaMerger(baseIn, deltaEvents, null, deltaSources, null).merge(out);
                        } finally {
                            baseIn.close();
                            out.close();
                        }

                        if (crc != null) {
                            int crcValue = (int) crc.getValue();
                            String tempPath = tempFile.getAbsolutePath();
                            ChecksumTracker.verify(this.project, tempPath, tempFile.length(), fileInfo.getFileSize(), crcValue, crcMode);
                        }

                        // After a merge, sourceFile points at the temp result and baseFile at the
                        // base. After the rename, sourceFile takes the base so the finally block
                        // deletes it. Without deltas both end up null, so the renamed target is
                        // not deleted.
                        baseFile = sourceFile;
                        sourceFile = tempFile;
                    }

                    if (FileUtil.exists(targetFile) && !FileUtil.delete(targetFile)) {
                        if (FileUtil.exists(sourceFile)) {
                            FileUtil.delete(sourceFile);
                        }
                        throw new com.ixdaria.afc.bfs.cloud.IndexCorruptedException("Failed to delete existing index in temp directory. Existing index file = " + targetFile.getAbsolutePath());
                    }

                    if (!FileUtil.rename(sourceFile, targetFile)) {
                        if (FileUtil.exists(sourceFile)) {
                            FileUtil.delete(sourceFile);
                        }
                        throw new com.ixdaria.afc.bfs.cloud.IndexCorruptedException("Failed to rename downloaded index in temp directory. Downloaded index file = " + sourceFile.getAbsolutePath());
                    }

                    targetFile.setLastModified(fileInfo.getLastModified());
                    sourceFile = baseFile;
                    baseFile = null;
                } finally {
                    for (com.ixdaria.afc.delta.DeltaFileInfo deltaFile : (ArrayList<com.ixdaria.afc.delta.DeltaFileInfo>) deltaSources) {
                        deltaFile.getFile().delete();
                    }
                    if (sourceFile != null) {
                        sourceFile.delete();
                    }
                    if (baseFile != null) {
                        baseFile.delete();
                    }
                }
            } catch (com.ixdaria.afc.bfs.cloud.IndexNotFoundException e) {
                throw e;
            } catch (Exception e) {
                throw new com.ixdaria.afc.bfs.cloud.IndexCorruptedException(e.getMessage());
            } finally {
                deltaEvents.removeListener(listener);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Downloads one chain part from the destination it was recorded on, under index/<job> plus the
     * sub-path, decoding with the attribute's gzip and encrypt flags.
     */
    private void downloadIndexFile(String backupJobId, String subPath, FileAttribute fa, File targetFile, long destID) throws IOException {
        CloudManager cloudManager = this.cloudDestinations.getCloudManagerById(destID);
        String indexFolder = this.getIndexFolderPath(cloudManager);
        String remotePath = indexFolder + cloudManager.getSeparator() + backupJobId + ("".equals(subPath) ? "" : cloudManager.getSeparator() + subPath);
        OutputStream out = com.ixdaria.afc.io.FileStreams.openOutput(targetFile.getAbsolutePath());
        ChecksumTracker tracker = new ChecksumTracker(this.project);

        try {
            cloudManager.downloadWithTracker(cloudManager, remotePath, fa, fa.isGzip(), fa.isEncrypt(), out, cloudManager.getDestinationSettings().getEncryptKey(), tracker);
        } finally {
            out.close();
        }
    }

    /**
     * Opens a migration copy of this index in a freshly emptied "migrate" sub-folder. It is forced
     * to a full index and does not use metadata.
     */
    public IndexMigration migrateIndex() throws Exception {
        File dest = new File(this.getLocalIndexFolder(), "migrate");
        if (FileUtil.exists(dest)) {
            FileUtil.deleteRecursive(dest);
        }

        FileUtil.createFolders(dest);
        IndexMigration migrator = new IndexMigration(this, null, null, this.project, this.backupSet, this.destination.getId(), dest.getCanonicalPath(), this.event, this.jobId, this.jobType, "", this.cloudConfig, this.progressInfo, this.validationLevel, this.uploadLogFiles, this.indexCheckEnabled, this.backupInfoEnabled);
        migrator.openIndexDownload(false, false, true, false);
        return migrator;
    }

    /**
     * Uploads the record to each non-db target. Only the first target's outcome is returned.
     */
    private UploadOutcome directUploadIndexFiles(CloudManager cloudManager, String destName, long destID, IndexFileRecord record, List<UploadOptions> optionsList) {
        UploadOutcome outcome = null;
        for (UploadOptions options : optionsList) {
            if (options instanceof UploadHook && ((UploadHook) options).dbTarget) {
                continue;
            }
            String destPath = options.getDestinationPath(this, cloudManager);
            UploadOutcome fileOutcome = this.directUploadIndexFile(cloudManager, destPath, record, destName, destID, cloudManager.getDestinationSettings().getEncryptKey(), "Upload Index from '" + record.getPath() + "' to '" + destPath + "'", true, options);
            if (outcome == null) {
                outcome = fileOutcome;
            }
        }

        return outcome;
    }

    /**
     * The db folder is deleted after the direct upload regardless of the outcome.
     */
    private UploadOutcome uploadDbFilesDirect(CloudManager cloudManager, String destName, long destID, UploadOptions options) {
        if (this.dbFolder == null) {
            return new UploadOutcome(null, null);
        }
        String destPath = options.getDestinationPath(this, cloudManager);
        String dbHome = this.dbFolder.getAbsolutePath();
        UploadOutcome outcome = this.directUploadDbFiles(cloudManager, destPath, dbHome, FileUtil.getName(this.backupInfoDb.getPath()), destName, destID, "NncIHI+Tuwndc6AkZt0jXsuRj1GZGqvpOdq31EivbWI=", "UploadDbFiles from '" + dbHome + "' to '" + destPath + "'", false, options);
        FileUtil.deleteRecursive(this.dbFolder);
        return outcome;
    }

    /**
     * Uploads the whole folder compressed and encrypted with the given key. The outcome carries
     * the monitor's attribute for uploadFile. Failures are logged and returned, not thrown.
     */
    private UploadOutcome directUploadDbFiles(CloudManager cloudManager, String destPath, String uploadFrom, String uploadFile, String destName, long destID, String uploadKey, String remoteCallerID, boolean recordMetadata, UploadOptions options) {
        boolean compress = true;
        boolean encrypt = true;
        com.ixdaria.afc.cloud.TransferMonitor monitor = UploadOptions.createMonitor(false, remoteCallerID);

        try {
            String message = MessageRegistry.instance.getMessage("START_MIRROR_INDEX_FILES_TO_DEST", this.project.getLocale(), new Object[]{destName, uploadFrom, destPath});
            LogEntry logEntry = new LogEntry();
            logEntry.message = message;
            logEntry.detail = "";
            logEntry.level = -1;
            this.event.fireLogBackupEvent(logEntry);
            this.event.fireLogInfoEvent(new com.ixdaria.afc.event.LogMessage("INFO", message));
            cloudManager.uploadFolder(CloudManager.getDefaultExecutor(), uploadFrom, destPath, compress, encrypt, uploadKey, true, monitor, false, false, 0L);
            FileAttribute fa = monitor.getFileAttribute(uploadFile);
            return new UploadOutcome(fa, null);
        } catch (Throwable e) {
            String prefix = RemoteBDB.debugMode ? "[RemoteBDB.cloud.directUploadIndexFilesToDestination] " : "";
            String msg = prefix + MessageRegistry.instance.getMessage("MSG_WITH_REASON", MessageRegistry.instance.getMessage("REMOTEBDB_UPLOAD_CACHED_INDEX_FILE_FAILED", this.project.getLocale(), new Object[]{uploadFrom, destPath, cloudManager.toString()}), e.getMessage() + ", stack: " + StackTraceUtil.getStackTrace(e, true));
            LogEntry logEntry = new LogEntry();
            logEntry.message = msg;
            logEntry.detail = "";
            logEntry.level = -1;
            this.event.fireLogBackupEvent(logEntry);
            if (this.cloudDestinations.isSingleDestination() || cloudManager.equals(this.cloudDestinations.getCloudManager(this.cloudDestinations.size() - 1))) {
                this.event.fireLogErrorEvent(msg);
            }
            return new UploadOutcome(null, e);
        }
    }

    /**
     * Uploads one index record compressed and encrypted. A checksum file for the next delta is
     * generated alongside it when the record is a delta or a full file over 1 GiB. The plain
     * file's CRC is taken from the tracker, and the upload is recorded into the metadata. Metadata
     * is written and outdated files are deleted when required. An IO failure is kept until the
     * metadata step has run and is then turned into a failed outcome.
     */
    private UploadOutcome directUploadIndexFile(CloudManager cloudManager, String destPath, IndexFileRecord record, String destName, long destID, String uploadKey, String remoteCallerID, boolean recordMetadata, UploadOptions options) {
        boolean compress = true;
        boolean encrypt = true;
        com.ixdaria.afc.cloud.TransferMonitor monitor = UploadOptions.createMonitor(false, remoteCallerID);
        String uploadFolder = FileUtil.getParent(record.getPath());

        try {
            String message = MessageRegistry.instance.getMessage("START_MIRROR_INDEX_FILES_TO_DEST", this.project.getLocale(), new Object[]{destName, uploadFolder, destPath});
            LogEntry logEntry = new LogEntry();
            logEntry.message = message;
            logEntry.detail = "";
            logEntry.level = -1;
            this.event.fireLogBackupEvent(logEntry);
            this.event.fireLogInfoEvent(new com.ixdaria.afc.event.LogMessage("INFO", message));
            IOException error = null;
            FileAttribute sourceFa = new FileAttribute(FileUtil.getName(record.getPath()), FileSystemObjectType.FILE);
            File recordFile = new File(record.getPath());
            sourceFa.setLastModified(recordFile.lastModified());
            sourceFa.setSize(recordFile.length());
            FileAttribute plainFa = (FileAttribute) sourceFa.copy();
            FileAttribute uploadFa = (FileAttribute) sourceFa.copy();
            uploadFa.setGzip(true);
            uploadFa.setEncrypt(true);
            FileAttribute checksumFa = null;
            ChecksumTracker tracker = new ChecksumTracker(this.project);
            monitor.setChecksumTracker(tracker);

            try {
                DataOutputStream checksumOut = null;
                File checksumFile = null;
                try {
                    // A delta record always gets a fresh checksum. A full record gets one only
                    // when it is large enough for later deltas.
                    if (!"F".equals(record.getType()) || this.isLargeEnoughForDelta(recordFile)) {
                        checksumFile = new File(record.getChecksumPath());
                        com.ixdaria.afc.delta.ChecksumGenerator checksumGenerator = this.createDeltaOptions();
                        checksumOut = new DataOutputStream(com.ixdaria.afc.io.FileStreams.openOutput(checksumFile.getAbsolutePath()));
                        checksumGenerator.setOutput(checksumOut);
                        monitor.addChecksumGenerator(record.getPath(), checksumGenerator);
                    }

                    cloudManager.uploadFile(CloudManager.getDefaultExecutor(), uploadFolder, sourceFa, destPath, uploadFa, compress, encrypt, uploadKey, true, monitor, false);
                } finally {
                    if (checksumOut != null) {
                        checksumOut.close();
                    }
                }

                if (checksumFile != null) {
                    FileAttribute localChecksumFa = new FileAttribute(checksumFile.getName(), FileSystemObjectType.FILE);
                    localChecksumFa.setLastModified(checksumFile.lastModified());
                    localChecksumFa.setSize(checksumFile.length());
                    checksumFa = (FileAttribute) localChecksumFa.copy();
                    checksumFa.setGzip(true);
                    checksumFa.setEncrypt(true);

                    // The checksum file is uploaded on a best-effort basis and deleted locally
                    // either way. Its failure does not fail the index upload.
                    try {
                        cloudManager.uploadFile(CloudManager.getDefaultExecutor(), uploadFolder, localChecksumFa, destPath, checksumFa, compress, encrypt, uploadKey, true, monitor, false);
                    } catch (Throwable e) {
                        this.event.fireLogHideInfoEvent("Failed to upload checksum file \"" + checksumFile.getAbsolutePath() + "\". Reason=" + e.getMessage());
                    } finally {
                        checksumFile.delete();
                    }
                }
            } catch (IOException e) {
                // After an IO failure the lookup uses a bare attribute with the file's name, so
                // the monitor may still report what was transferred.
                uploadFa = new FileAttribute(recordFile.getName(), FileSystemObjectType.FILE);
                error = e;
            } finally {
                monitor.setChecksumTracker(null);
            }

            FileAttribute uploadedFa = monitor.getFileAttribute(uploadFa.getName());
            if (tracker != null) {
                Checksum checksum = tracker.getChecksum(cloudManager.getFileLocator().locate(uploadFolder, plainFa));
                if (checksum != null) {
                    uploadedFa.setCRC((int) checksum.getValue());
                }
            }

            if (recordMetadata) {
                String subFolder = options instanceof UploadHook ? ((UploadHook) options).getSubFolder() : "";
                this.recordUploadedIndex(record.getName(), uploadedFa, subFolder, cloudManager, destPath, destID, checksumFa, record);
                HashMap metadata = this.getMetadataMap();
                HashMap currentMetadata = !(options instanceof UploadHook) ? metadata : null;
                // Metadata is written by a local main index or a remote sub-index. Outdated files
                // are those findOutdated returns when comparing the recorded sub-folder map with
                // the current metadata, which is null for hook targets, and each is deleted from
                // its own destination.
                if (!this.isRemoteJob() && !this.isSubIndex() || this.isRemoteJob() && this.isSubIndex()) {
                    this.uploadIndexMetadata(destPath, subFolder);
                    HashMap outdated = MetadataDocument.findOutdated((HashMap) this.getSubIndexMetadataMap().get(subFolder), currentMetadata);
                    if (outdated != null) {
                        Iterator keys = outdated.keySet().iterator();
                        while (keys.hasNext()) {
                            for (IndexFileInfo info : (ArrayList<IndexFileInfo>) outdated.get((String) keys.next())) {
                                CloudManager infoCloudManager = this.cloudDestinations.getCloudManagerById(info.getDestinationId());
                                boolean deleted = infoCloudManager.delete(infoCloudManager.getFilePath(destPath + infoCloudManager.getSeparator() + info.getSubPath(), info.getFileAttribute()));
                                String msg = MessageRegistry.instance.getMessage(deleted ? "DELETE_OUTDATED_INDEX_FILE_SUCCESSFULLY" : "FAILED_TO_DELETE_OUTDATED_INDEX_FILE", this.project.getLocale(), new Object[]{destPath});
                                this.event.fireLogInfoEvent(msg);
                            }
                        }
                    }
                }
            }

            if (error != null) {
                throw error;
            }
            return new UploadOutcome(uploadedFa, error);
        } catch (Throwable e) {
            String prefix = RemoteBDB.debugMode ? "[RemoteBDB.cloud.directUploadIndexFilesToDestination] " : "";
            String msg = prefix + MessageRegistry.instance.getMessage("MSG_WITH_REASON", MessageRegistry.instance.getMessage("REMOTEBDB_UPLOAD_CACHED_INDEX_FILE_FAILED", this.project.getLocale(), new Object[]{uploadFolder, destPath, cloudManager.toString()}), e.getMessage() + ", stack: " + StackTraceUtil.getStackTrace(e, true));
            LogEntry logEntry = new LogEntry();
            logEntry.message = msg;
            logEntry.detail = "";
            logEntry.level = -1;
            this.event.fireLogBackupEvent(logEntry);
            if (this.cloudDestinations.isSingleDestination() || cloudManager.equals(this.cloudDestinations.getCloudManager(this.cloudDestinations.size() - 1))) {
                this.event.fireLogErrorEvent(msg);
            }
            return new UploadOutcome(null, e);
        }
    }

    /**
     * The generator is created with 131072 as its only setting, and both the producing and the
     * consuming side of deltas use it.
     */
    private com.ixdaria.afc.delta.ChecksumGenerator createDeltaOptions() {
        return new com.ixdaria.afc.delta.ChecksumGenerator(131072);
    }

    /**
     * Brings the local index up to date from metadata. With version 2 or above it restores delta
     * chains file by file, and succeeds only if something was restored. Older metadata is
     * downloaded by file key, grouped by destination, and succeeds when the lists for the relevant
     * keys exist. A main index of a "backup" job and a remote sub-index download every key into
     * per-key folders.
     */
    protected boolean loadIndexFromMetadata(boolean resetLocalRef, boolean forceDownload, String forBackupJobRef, IndexSource indexSource) {
        try {
            Throwable error = null;
            boolean success = true;
            boolean downloadAll = this.parentCloud == null && "backup".equals(this.jobType) || this.isRemoteJob() && this.isSubIndex();
            if (indexSource == null) {
                return false;
            }

            String key = "";
            // A local sub-index reads its own "subindex/<path>" entry. The remote case keeps ""
            // because the metadata map is its own.
            if ((!this.isRemoteJob() || !this.isSubIndex()) && this.subIndexPath != null) {
                key = "subindex/" + this.subIndexPath;
            }

            if (this.metadataVersion >= 2) {
                File indexFile = new File(this.indexFolder, com.ixdaria.alrero.IndexDatabase.DB_NAME);
                ArrayList fileInfos = (ArrayList) this.getMetadataMap().get(key);
                if (fileInfos == null) {
                    return false;
                }

                boolean restored = false;
                for (IndexFileInfo fileInfo : (ArrayList<IndexFileInfo>) fileInfos) {
                    IndexFileInfo metaFile = fileInfo.copy();
                    metaFile.forceDownload = fileInfo.forceDownload || !this.lastUploadFromProfile;
                    if (this.isRemoteJob() && this.isSubIndex()) {
                        metaFile.setSubPath("subindex/" + this.subIndexPath);
                    }

                    // && binds tighter than ||. A valid local file is kept when it is newer and
                    // the download is not forced, or when its time and size both match. For
                    // example, local time 200 against metadata time 100 without force is kept, and
                    // equal time and size is kept even when forced.
                    if (this.localIndexValid && (!metaFile.forceDownload && indexFile.lastModified() > metaFile.getLastModified() || indexFile.lastModified() == metaFile.getLastModified() && indexFile.length() == metaFile.getFileSize())) {
                        continue;
                    }

                    this.restoreIndexFile(metaFile, indexFile);
                    restored = true;
                }

                if (!restored) {
                    success = false;
                }
            } else {
                List errorMaps = new ArrayList<>();
                for (String metadataKey : this.getMetadataMap().keySet()) {
                    if (!downloadAll && !metadataKey.equals(key)) {
                        continue;
                    }

                    try {
                        ArrayList fileInfos = (ArrayList) this.getMetadataMap().get(metadataKey);
                        if (fileInfos != null && fileInfos.size() != 0) {
                            List selectedFileKeys = new ArrayList<>(fileInfos.size());
                            Map infosByDestination = new HashMap<>();
                            for (IndexFileInfo fileInfo : (ArrayList<IndexFileInfo>) fileInfos) {
                                FileAttribute fa = fileInfo.getFileAttribute();
                                selectedFileKeys.add(CloudManager.toFileKey(fa.getName(), fa.getSize(), fa.getLastModified(), fa.isGzip(), fa.isEncrypt()));
                                long destID = fileInfo.getDestinationId();
                                List destInfos = (List) infosByDestination.get(destID);
                                if (destInfos == null) {
                                    destInfos = new ArrayList<>();
                                    infosByDestination.put(destID, destInfos);
                                }
                                destInfos.add(fileInfo);
                            }

                            // Destinations are tried in map order until every selected file key
                            // has been served or no keys remain.
                            for (Long destID : (Set<Long>) infosByDestination.keySet()) {
                                if (selectedFileKeys.isEmpty()) {
                                    break;
                                }

                                List filesToDownload = new ArrayList<>();
                                for (IndexFileInfo fileInfo : (List<IndexFileInfo>) infosByDestination.get(destID)) {
                                    FileAttribute fa = fileInfo.getFileAttribute();
                                    if (selectedFileKeys.contains(CloudManager.toFileKey(fa.getName(), fa.getSize(), fa.getLastModified(), fa.isGzip(), fa.isEncrypt()))) {
                                        filesToDownload.add(fa);
                                    }
                                }

                                if (filesToDownload.isEmpty()) {
                                    continue;
                                }

                                CloudManager cloudManager = this.cloudDestinations.getCloudManagerById(destID.longValue());
                                // A key cached by a previous metadata download, possibly the
                                // alternate one, is preferred over the destination's own key.
                                String downloadKey = this.encryptKey != null ? this.encryptKey : cloudManager.getDestinationSettings().getEncryptKey();
                                String jobPart = "";
                                if (forBackupJobRef != null && !"".equals(forBackupJobRef)) {
                                    jobPart = cloudManager.getSeparator() + forBackupJobRef;
                                }

                                String remoteFolder = this.getIndexFolderPath(cloudManager) + jobPart;
                                if (metadataKey != null) {
                                    remoteFolder = remoteFolder + cloudManager.getSeparator() + metadataKey;
                                }

                                com.ixdaria.afc.cloud.TransferMonitor folderSource = indexSource.getFolderSource();
                                if (folderSource != null) {
                                    // Single-key mode writes straight into the index folder.
                                    // Download-all mode writes each key into its own sub-folder.
                                    String localFolder = !downloadAll ? this.indexFolder.getAbsolutePath() : new File(this.indexFolder, metadataKey).getAbsolutePath();
                                    Map errors = new ConcurrentHashMap<>();
                                    cloudManager.downloadFiles(indexSource.getLocalController(), remoteFolder, filesToDownload, resetLocalRef, forceDownload, localFolder, false, false, downloadKey, true, folderSource, !this.cloudDestinations.isSingleDestination(), errors);
                                    if (errors != null && !errors.isEmpty()) {
                                        errorMaps.add(errors);
                                    }

                                    if (errors != null) {
                                        for (FileAttribute fa : (List<FileAttribute>) filesToDownload) {
                                            boolean fileInError = false;
                                            for (String localFilePath : (Set<String>) errors.keySet()) {
                                                String errFileName = FileUtil.getName(localFilePath);
                                                if (CloudManager.toFileKey(fa.getName(), fa.getSize(), fa.getLastModified(), fa.isGzip(), fa.isEncrypt()).equals(errFileName)) {
                                                    fileInError = true;
                                                    break;
                                                }
                                            }

                                            if (!fileInError) {
                                                selectedFileKeys.remove(fa.getName());
                                            }
                                        }
                                    }
                                }
                            }

                            // A selected file still listed with a recorded error is rethrown. The
                            // first such error found ends the method through the outer catch.
                            if (!selectedFileKeys.isEmpty()) {
                                for (String fileKey : (List<String>) selectedFileKeys) {
                                    for (Map errors : (List<Map>) errorMaps) {
                                        for (String localFilePath : (Set<String>) errors.keySet()) {
                                            if (fileKey.equals(FileUtil.getName(localFilePath)) && errors.get(localFilePath) != null) {
                                                throw (Throwable) errors.get(localFilePath);
                                            }
                                        }
                                    }
                                }
                            }
                            continue;
                        }

                        success = false;
                    } catch (Throwable e) {
                        // Only the first failure of a key that matters is kept, that is the main
                        // key or any key in download-all mode. Failures of other keys are only
                        // logged.
                        if ((downloadAll || "".equals(metadataKey)) && error == null) {
                            error = e;
                        }

                        this.event.fireLogHideInfoEvent("Fail to download files in index metadata. Reason=" + e.getMessage());
                    }
                }

                if (error != null) {
                    throw error;
                }
            }

            return success;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Created lazily. A local sub-index uses its parent's map, so recorded files are shared
     * between parent and child.
     */
    protected HashMap<String, ArrayList<IndexFileInfo>> getMetadataMap() {
        if (!this.isRemoteJob() && this.isSubIndex()) {
            return this.parentCloud.getMetadataMap();
        }
        HashMap metadata = this.metadataByFolder;
        if (metadata == null) {
            metadata = new HashMap<>();
            this.metadataByFolder = metadata;
        }
        return metadata;
    }

    protected HashMap<String, HashMap<String, ArrayList<IndexFileInfo>>> getSubIndexMetadataMap() {
        if (!this.isRemoteJob() && this.isSubIndex()) {
            return this.parentCloud.getSubIndexMetadataMap();
        }
        HashMap metadata = this.metadataBySubIndex;
        if (metadata == null) {
            metadata = new HashMap<>();
            this.metadataBySubIndex = metadata;
        }
        return metadata;
    }

    /**
     * Direct upload and metadata-based download need one destination, an existing local index, and
     * an instance other than a remote job's main index.
     */
    protected boolean isDirectUploadEnabled() {
        return this.cloudDestinations.isSingleDestination() && this.hasLocalIndex() && (!this.isRemoteJob() || this.isSubIndex());
    }

    /**
     * The first attempt reads the plain JSON metadata. A failure retries once with the compressed
     * and encrypted file.
     */
    protected boolean loadIndexFromJob(String jobId) throws com.ixdaria.alrero.core.bset.file.IndexDownloadException, IOException {
        return this.loadIndexMetadata(jobId, false, false);
    }

    /**
     * A local sub-index first copies the parent's version. It returns false when the parent is not
     * using metadata, and true when the parent's map already lists this sub-index's db file for
     * the job. Otherwise the metadata is downloaded from each destination. Local instances merge
     * it, sub-indexes keep their own key, and remote jobs replace the map. Failure of the
     * compressed attempt throws IndexMetadataException, which openIndexFromJobs answers by
     * retrying without metadata.
     */
    protected boolean loadIndexMetadata(String jobId, boolean compressed, boolean encrypted) throws com.ixdaria.afc.bfs.cloud.IndexMetadataException {
        if (!this.isDirectUploadEnabled()) {
            return false;
        }
        if (!this.isRemoteJob() && this.isSubIndex()) {
            this.metadataVersion = this.parentCloud.metadataVersion;
            if (!this.parentCloud.usingDeltaIndex) {
                return false;
            }

            String key = "subindex/" + this.subIndexPath;
            ArrayList fileInfos = (ArrayList) this.getMetadataMap().get(key);
            if (fileInfos != null) {
                for (IndexFileInfo fileInfo : (ArrayList<IndexFileInfo>) fileInfos) {
                    String fileName = fileInfo.getFileName();
                    if (fileName != null && fileName.equals(this.indexDbFile.getName()) && jobId.equals(fileInfo.getBackupJobId())) {
                        return true;
                    }
                }
            }
        }

        String metaName = "index.metadata.json";
        if (compressed && encrypted) {
            metaName = "index.metadata.cgz";
        }

        try {
            HashMap metadata = this.getMetadataMap();
            for (int i = 0; i < this.cloudDestinations.size(); i++) {
                CloudManager cloudManager = this.cloudDestinations.getCloudManager(i);
                String remoteFolder = this.getSubIndexFolder(cloudManager, jobId);
                if (!this.isRemoteJob() && this.isSubIndex()) {
                    remoteFolder = this.parentCloud.getSubIndexFolder(cloudManager, jobId);
                }

                FileAttribute metaFileAttr = new FileAttribute(metaName, FileSystemObjectType.FILE);
                ByteArrayOutputStream jsonOut = null;
                try {
                    jsonOut = this.downloadMetadataBytes(cloudManager, remoteFolder, metaFileAttr, compressed, encrypted);
                } catch (com.ixdaria.afc.cloud.CloudFileNotFoundException e) {
                    throw e;
                } catch (Throwable e) {
                    this.event.fireLogHideInfoEvent("The index.metadata is currently unavailable, will download the index files by listing. Path = \"" + cloudManager.getFilePath(remoteFolder, metaFileAttr) + "\". Reason=" + e.getMessage());
                    continue;
                } finally {
                    if (jsonOut != null) {
                        jsonOut.close();
                    }
                    // A cached manager's cache is cleared after each attempt so later listings see
                    // current remote state.
                    if (cloudManager instanceof com.ixdaria.afc.cloud.cache.CachedCloudManager) {
                        ((com.ixdaria.afc.cloud.cache.CachedCloudManager) cloudManager).clearCache();
                    }
                }

                MetadataDocument metaDoc = new MetadataDocument(new String(jsonOut.toByteArray()));
                this.metadataVersion = metaDoc.getVersion();
                if (!this.isRemoteJob()) {
                    HashMap entries = metaDoc.getEntries();
                    if (this.isSubIndex()) {
                        String key = "subindex/" + this.subIndexPath;
                        ArrayList files = (ArrayList) entries.get(key);
                        if (files != null) {
                            metadata.put(key, files);
                        }
                        this.metadataVersion = this.parentCloud.metadataVersion;
                        continue;
                    }
                    MetadataDocument.merge(metadata, entries);
                    continue;
                }

                // A remote job keeps the last destination's entries as its own map instead of
                // merging.
                this.metadataByFolder = metaDoc.getEntries();
                metadata = this.metadataByFolder;
            }

            return metadata != null && !metadata.isEmpty();
        } catch (Exception e) {
            if (!compressed && !encrypted) {
                return this.loadIndexMetadata(jobId, true, true);
            }
            throw new com.ixdaria.afc.bfs.cloud.IndexMetadataException(e.getMessage(), jobId);
        }
    }

    /**
     * Downloads the metadata into memory, caching the key on first use. The alternate-key retry
     * follows the same rules as mirrorFileDown. When the retry succeeds, the alternate key is
     * cached for later downloads.
     */
    private ByteArrayOutputStream downloadMetadataBytes(CloudManager cloudManager, String remoteFolder, FileAttribute fa, boolean compressed, boolean encrypted) throws IOException {
        ByteArrayOutputStream jsonOut = new ByteArrayOutputStream();

        try {
            if (this.encryptKey == null) {
                this.encryptKey = cloudManager.getDestinationSettings().getEncryptKey();
            }

            cloudManager.download(cloudManager, remoteFolder, fa, compressed, encrypted, jsonOut, this.encryptKey);
        } catch (Throwable e) {
            if (!com.ixdaria.afc.util.CryptoSettings.retryWithAlternateKey && !CloudManager.isCausedByAny(e, new Class[]{ZipException.class, UtilException.NotInGZIPFormatException.class})) {
                throw e;
            }

            String alternateKey;
            if (this.isRunOnServer()) {
                if (cloudManager instanceof com.alrero.backup.LocalDiskManager) {
                    alternateKey = "";
                } else {
                    String destinationKey = cloudManager.getDestinationSettings().getEncryptKey();
                    alternateKey = User.convert(CryptoConstants.ENCRYPTION_ALGORITHM, true, "NncIHI+Tuwndc6AkZt0jXsuRj1GZGqvpOdq31EivbWI=", destinationKey);
                }
            } else {
                String nasKey = this.backupSet != null ? this.backupSet.getEncryptionKey() : null;
                if (nasKey == null || "".equals(nasKey)) {
                    throw e;
                }
                alternateKey = nasKey;
            }

            jsonOut.close();
            jsonOut = new ByteArrayOutputStream();
            cloudManager.download(cloudManager, remoteFolder, fa, compressed, encrypted, jsonOut, alternateKey);
            this.encryptKey = alternateKey;
        }

        return jsonOut;
    }

    /**
     * Adds an uploaded index file to the sub-folder map. A full record stores the upload's CRC and
     * starts a new chain. An incremental record extends the previous chain's entries when there is
     * one. The current job's entry is appended, and the info is stored under its cloud sub-path. A
     * null attribute, meaning nothing was uploaded, records nothing.
     */
    protected void recordUploadedIndex(String fileName, FileAttribute indexFa, String subFolder, CloudManager cloudManager, String destPath, long destID, FileAttribute checksumFa, IndexFileRecord record) {
        if (indexFa == null) {
            return;
        }
        FileAttribute indexFaCopy = new FileAttribute(indexFa);
        FileAttribute checksumFaCopy = checksumFa != null ? new FileAttribute(checksumFa) : null;
        HashMap mainMap = this.getSubIndexMetadataMap();
        HashMap subMap = (HashMap) mainMap.get(subFolder);
        String cloudSubPath = "";
        if (!this.isRemoteJob()) {
            String indexFolderInJob = this.getIndexFolderPath(cloudManager);
            // Outside remote jobs the cloud sub-path is the destination path relative to the index
            // folder, with the sub-folder prefix then removed. Equal values give "".
            String baseSubPath = destPath.equals(indexFolderInJob) ? "" : StringUtil.stripPrefix(destPath, indexFolderInJob + cloudManager.getSeparator());
            cloudSubPath = baseSubPath.equals(subFolder) ? "" : StringUtil.stripPrefix(baseSubPath, subFolder + cloudManager.getSeparator());
        }

        boolean isFullIndex = "F".equals(record.getType());
        if (isFullIndex) {
            record.setCrc(indexFaCopy.getCRC());
        }

        IndexFileInfo indexInfo = null;
        if (!isFullIndex) {
            IndexFileInfo lastIndex = this.getIndexMetadata();
            if (lastIndex != null) {
                indexInfo = new IndexFileInfo(cloudSubPath, fileName, indexFaCopy, destID, record, lastIndex.getEntries());
            }
        }

        if (indexInfo == null) {
            ArrayList entries = new ArrayList<>();
            indexInfo = new IndexFileInfo(cloudSubPath, fileName, indexFaCopy, destID, record, entries);
        }

        indexInfo.addEntry(this.jobId, record.getType(), checksumFaCopy);
        if (subMap == null) {
            HashMap newSubMap = new HashMap<>();
            ArrayList fileInfos = new ArrayList<>();
            newSubMap.put(cloudSubPath, fileInfos);
            mainMap.put(subFolder, newSubMap);
            fileInfos.add(indexInfo);
        } else {
            ArrayList fileInfos = (ArrayList) subMap.get(cloudSubPath);
            if (fileInfos != null) {
                boolean exists = false;
                // An existing entry with the same file name is updated in place, and the new chain
                // is still appended after it.
                for (IndexFileInfo info : (ArrayList<IndexFileInfo>) fileInfos) {
                    if (!info.getFileAttribute().getName().equals(indexFaCopy.getName())) {
                        continue;
                    }
                    info.setDestinationId(destID);
                    info.setFileAttribute(indexFaCopy);
                    fileInfos.add(indexInfo);
                    exists = true;
                    break;
                }

                if (!exists) {
                    fileInfos.add(indexInfo);
                }
                return;
            }

            ArrayList newFileInfos = new ArrayList<>();
            subMap.put(cloudSubPath, newFileInfos);
            newFileInfos.add(indexInfo);
        }
    }

    /**
     * Writes the recorded map of one sub-folder as UTF-8 JSON to every destination, replacing any
     * existing file. Local sub-indexes return at once because their parent writes. A missing map
     * does nothing. Failures are reported as error events and not thrown.
     */
    protected void uploadIndexMetadata(String destPath, String subFolder) {
        try {
            if (!this.isRemoteJob() && this.isSubIndex()) {
                return;
            }

            boolean compressed = false;
            boolean encrypted = false;
            String fileName = "index.metadata.json";
            // Both flags are fixed to false here, so the plain JSON name is always used.
            if (compressed && encrypted) {
                fileName = "index.metadata.cgz";
            }

            HashMap subMap = (HashMap) this.getSubIndexMetadataMap().get(subFolder);
            if (subMap == null) {
                return;
            }

            MetadataDocument metaDoc = new MetadataDocument(subMap);
            for (int i = 0; i < this.cloudDestinations.size(); i++) {
                CloudManager cloudManager = this.cloudDestinations.getCloudManager(i);
                byte[] bytes = metaDoc.toJson().getBytes("UTF8");
                String absPath = cloudManager.resolveFilePath(destPath, fileName);
                this.event.fireLogHideInfoEvent("Transfer index.metadata, file= '" + absPath + "'");
                com.ixdaria.afc.util.RetryPolicy retry = new com.ixdaria.afc.util.RetryPolicy(com.ixdaria.afc.util.RetryPolicy.DEFAULT, 2, CloudManager.maxRetry, CloudManager.retryIntervalMinutes * 60 * 1000);
                int count = 0;
                while (count <= CloudManager.maxRetry) {
                    try {
                        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
                        if (cloudManager.exists(absPath)) {
                            cloudManager.delete(absPath);
                        }

                        try {
                            cloudManager.uploadStream(cloudManager, absPath, compressed, encrypted, cloudManager.getDestinationSettings().getEncryptKey(), in, in.available());
                        } finally {
                            in.close();
                        }
                    } catch (Throwable e) {
                        // An abort is reported without retrying. Other errors retry with logged
                        // waits unless they are non-retryable or the retries are used up.
                        if (e instanceof com.ixdaria.afc.cloud.CloudAbortException) {
                            String message = MessageRegistry.instance.getMessage("MSG_WITH_REASON", MessageRegistry.instance.getMessage("REMOTEBDB_UPLOAD_CACHED_INDEX_FILE_FAILED", this.project.getLocale(), new Object[]{fileName, destPath, cloudManager.toString()}), e.getMessage() + ", stack: " + StackTraceUtil.getStackTrace(e, true));
                            this.event.fireErrorEvent(message);
                        } else {
                            if (!retry.isExhausted() && !CloudManager.isNonRetryable(e)) {
                                int retryCount = retry.getRetryCount();
                                long interval = retry.getNextInterval();
                                String retryMessage = MessageFormat.format("Failed to transfer file, faSrc={0}, sDestParent={1}, will retry after {2} seconds (# of retry: {3}/{4})", fileName, destPath, Long.valueOf(interval / 1000L), Integer.valueOf(retryCount + 1), Integer.valueOf(CloudManager.maxRetry));
                                cloudManager.getEventSource().fireHideInfoEvent(retryMessage);
                                try {
                                    retry.waitNext(this);
                                } catch (InterruptedException ie) {
                                }
                                count++;
                                continue;
                            }

                            // Remove the partially written metadata file before reporting the failure.
                            try {
                                if (cloudManager instanceof com.ixdaria.afc.cloud.cache.CachedCloudManager) {
                                    ((com.ixdaria.afc.cloud.cache.CachedCloudManager) cloudManager).clearCache();
                                }
                                cloudManager.removeFile(absPath);
                            } catch (Throwable cleanupError) {
                                cleanupError.printStackTrace();
                            }

                            String message = MessageRegistry.instance.getMessage("MSG_WITH_REASON", MessageRegistry.instance.getMessage("REMOTEBDB_UPLOAD_CACHED_INDEX_FILE_FAILED", this.project.getLocale(), new Object[]{fileName, destPath, cloudManager.toString()}), e.getMessage() + ", stack: " + StackTraceUtil.getStackTrace(e, true));
                            this.event.fireErrorEvent(message);
                        }
                    }
                    // Reached after a success or a final failure. Only the retry branch loops
                    // again.
                    break;
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public boolean isFullIndexNeeded() {
        return this.needsFullIndex;
    }

    public void switchJobRef(String newJobRef, int sequence) throws com.ixdaria.obc.core.bset.file.IndexException {
        // Only a writable handler takes the new job reference and sequence.
        if (this.dbHandler != null && this.dbHandler.isWritable()) {
            this.dbHandler.switchJob(newJobRef, sequence);
        }
    }

    /**
     * Returns the previous flag so a caller can restore it after a temporary change.
     */
    public boolean swapUploadLogFlag(boolean uploadLogFiles) {
        boolean oldFlag = this.uploadLogFiles;
        this.uploadLogFiles = uploadLogFiles;
        return oldFlag;
    }

    /**
     * Only a writable handler is told the project's product type and the hybrid flag.
     */
    public void applyProductType(ProjectInfo project, boolean hybrid) throws com.ixdaria.obc.core.bset.file.IndexException {
        if (this.dbHandler != null && this.dbHandler.isWritable()) {
            this.dbHandler.setProductType(project.getProductType(), hybrid);
        }
    }

    /**
     * Opens the backup info database lazily in the index folder's "db" sub-folder, which the
     * cleanup in uploadIndexFiles preserves. It does nothing when the feature is off or the
     * database is already open.
     */
    public void openBackupInfoDb() {
        if (this.backupInfoEnabled && this.backupInfoDb == null) {
            this.dbFolder = new File(this.indexFolder, "db");
            File backupInfoDbFile = new File(this.dbFolder, "backupInfo.db");
            if (!this.dbFolder.exists()) {
                this.dbFolder.mkdirs();
            }

            this.backupInfoDb = BackupInfoDB.open(backupInfoDbFile.getAbsolutePath());
        }
    }

    @Override
    public void clearJob(String jobId) {
        super.clearJob(jobId);
        if (this.uploadedJobId != null && this.uploadedJobId.equals(jobId)) {
            this.uploadedJobId = null;
        }
    }

    /**
     * An index that was never finalized stays open, and only its upload guards are cleared so the
     * next finalize uploads again. A finalized one is reopened from the local copy with a forced
     * full index and no download, and reopen failures are ignored.
     */
    public void reopen(boolean readOnly, boolean rebuild) {
        if (!this.indexFinalized) {
            this.infoUploaded = false;
            this.indexUploadPending = false;
            return;
        }

        try {
            this.openIndex(readOnly, rebuild, true);
        } catch (Throwable e) {
        }
    }

    protected boolean isRunOnServer() {
        return this.backupSet.isRunOnServer();
    }

    /**
     * Builds remote sub-index folder paths of the form <index>/<job>/subindex/<key> with "/"
     * separators, which is the shape switchToJob parses. Without a job map it lists the last job's
     * subindex folder. With one it takes each key's own job, skipping deleted ones, and encodes
     * the key.
     */
    public ArrayList<String> listSubIndexPaths() {
        ArrayList paths = new ArrayList<>();
        CloudManager cloudManager = this.cloudDestinations.getCloudManagerById(0L);
        String indexFolder = this.getIndexFolderPath(cloudManager);
        if (this.lastIndexJobs == null) {
            String jobFolder = indexFolder + "/" + this.lastBackupJobId;
            String subIndexFolder = new StringBuilder().append(jobFolder).append("/").append("subindex").toString();
            com.ixdaria.afc.db.tmp.FileListIterator it = cloudManager.listFolder(subIndexFolder);
            if (it != null) {
                try {
                    while (it.hasNext()) {
                        FileAttribute fa = (FileAttribute) it.next();
                        if (fa.getFileSystemObjectType() != FileSystemObjectType.DIRECTORY) {
                            continue;
                        }

                        String folderName = fa.getName();
                        if (!paths.contains(folderName)) {
                            paths.add(subIndexFolder + "/" + folderName);
                        }
                    }
                } finally {
                    it.close();
                }
            }
        } else {
            for (String key : this.lastIndexJobs.jobIds.keySet()) {
                String jobId = this.lastIndexJobs.getJobId(key);
                if (jobId != null && !IndexJobMap.isDeletedJob(jobId)) {
                    String jobFolder = indexFolder + "/" + jobId;
                    String subIndexFolder = new StringBuilder().append(jobFolder).append("/").append("subindex").toString();
                    String subIndexKey = com.ixdaria.afc.bfs.cloud.SubIndexKey.encode(key, true);
                    paths.add(subIndexFolder + "/" + subIndexKey);
                }
            }
        }

        return paths;
    }

    /**
     * Appends the job, then "subindex" for a child, then the sub-index path. For example,
     * ".../index/J/subindex/P", or just ".../index" with no job for a main index.
     */
    protected String getSubIndexFolder(CloudManager cloudManager, String jobId) {
        String subIndexFolder = this.getIndexFolderPath(cloudManager);
        if (jobId != null && !"".equals(jobId)) {
            subIndexFolder = subIndexFolder + cloudManager.getSeparator() + jobId;
        }

        if (this.parentCloud != null) {
            subIndexFolder = subIndexFolder + cloudManager.getSeparator() + "subindex";
        }

        if (this.subIndexPath != null) {
            subIndexFolder = subIndexFolder + cloudManager.getSeparator() + this.subIndexPath;
        }

        return subIndexFolder;
    }

    public void flushIndexCache() {
        this.dbHandler.flushCache();
    }

    /**
     * Zips the closed index.db into an "archive" folder beside the index folder, rotating an
     * existing zip with archiveKey. For "/h/index/index.db" this gives "/h/archive/index.db.zip".
     * For a single-segment sub-index path P, "/h/index/subindex/P/index.db" goes to
     * "/h/archive/subindex/P/index.db.zip". Failures are only logged.
     */
    public void archiveIndexFile() {
        if (this.hasLocalIndex() && this.dbHandler != null) {
            try {
                String indexPath = this.indexDbFile.getAbsolutePath();
                File indexFile = new File(indexPath);
                String indexHome = FileUtil.getParent(indexPath);
                String fileName = FileUtil.getName(indexPath);
                String archiveRoot = FileUtil.getParent(indexHome);
                String subPath = "";
                if (this.subIndexPath != null && !"".equals(this.subIndexPath)) {
                    archiveRoot = FileUtil.getParent(FileUtil.getParent(archiveRoot));
                    subPath = "subindex/" + this.subIndexPath;
                }

                File archiveHome = new File(archiveRoot, "archive");
                File archiveFolder = new File(archiveHome, subPath);
                File archiveFile = new File(archiveFolder, fileName);
                File zipFile = new File(archiveFolder, fileName + ".zip");
                boolean zipExists = FileUtil.exists(zipFile);
                this.event.fireLogHideInfoEvent("Archive " + indexPath + " to " + archiveFile.getAbsolutePath());
                FileUtil.createFolders(archiveFolder);
                if (zipExists) {
                    FileUtil.rotate(zipFile, RemoteBDB.archiveKey);
                }

                com.ixdaria.afc.util.ZipUtil.zip(indexFile, zipFile, fileName);
            } catch (Throwable e) {
                this.event.fireLogHideInfoEvent("Fail to archive index file. Error=" + StackTraceUtil.getStackTrace(e, true));
            }
            return;
        }
        this.event.fireLogHideInfoEvent("Skip archive index file because it is either not in database format or not yet opened");
    }

    /**
     * Static entry point so that other classes in this package can add to this instance's private
     * progress counters.
     */
    static void addProgressTo(RemoteBDB$Cloud cloud, String step, long totalFileCount, long backupFileCount, long uploadedFileCount, long totalFileSize, long backupFileSize, long uploadedFileSize, long lastUpdatedTime) {
        cloud.addProgress(step, totalFileCount, backupFileCount, uploadedFileCount, totalFileSize, backupFileSize, uploadedFileSize, lastUpdatedTime);
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Java infers T as an unchecked type at each call site. Callers therefore write "throw
        // sneakyThrow(t)", and the method never returns normally.
        throw (T) thrown;
    }
}
