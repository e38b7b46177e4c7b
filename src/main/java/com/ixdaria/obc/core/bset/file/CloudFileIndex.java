/*
 * Keeps a backup set's index database in a local folder and copies it between that folder and the
 * cloud storages of one destination. The constructor builds one CloudManager per storage: each
 * member of a pooled destination, or the single named one. It stores their IDs and managers in a
 * CloudDestinationSet, and every later loop walks that set by position until
 * IndexOutOfBoundsException. downloadBdb fills the local folder from the storages and loadBdb
 * opens a CloudStorage on the local file; the query, list and rebuild methods need that database,
 * so they rely on loadBdb having run. finish closes the database only once, uploads index, profile
 * and logs on success, and shuts down every manager.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.BackupFileFilter;
import com.ixdaria.afc.bfs.BackupFileIndex;
import com.ixdaria.afc.bfs.BackupFileSet;
import com.ixdaria.afc.bfs.BackupFileSystem;
import com.ixdaria.afc.bfs.BaseBackupFileSystem;
import com.ixdaria.afc.bfs.cloud.CloudDBException;
import com.ixdaria.afc.bfs.cloud.CloudPathUtil;
import com.ixdaria.afc.bfs.cloud.CloudDestinationSet;
import com.ixdaria.afc.bfs.cloud.IndexPathUtil;
import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.CloudType;
import com.ixdaria.afc.cloud.CloudSettings;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FileSystemObjectType;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.GeneralEvent;
import com.ixdaria.afc.event.LogBackupEvent;
import com.ixdaria.afc.util.LogHelper;
import com.ixdaria.afc.util.NameDecoder;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obc.core.profile.CloudFileSystem;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.PooledDestination;
import com.alrero.backupcmd.AppConfig;
import com.alrero.backupcmd.CloudStorage;
import com.alrero.backupcmd.License;
import com.alrero.backupcmd.ListedNode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * Index backed by the cloud storages of one destination; most of its lookups go to cloudBlockDb
 * under the "Current" key.
 */
public final class CloudFileIndex extends RemoteBDB implements BackupFileIndex, IndexFile
{
    /**
     * The destination named by the constructor's dest argument; a PooledDestination stands for
     * several storages.
     */
    private AbstractDestination destination;
    /**
     * Storage IDs and managers kept in the same order, so position i in getDestinationId(i) and
     * getCloudManager(i) refers to the same storage.
     */
    private CloudDestinationSet cloudDestinations;
    /**
     * Null until loadBdb runs; finish checks for null before closing it.
     */
    private CloudStorage cloudBlockDb;
    /**
     * Set in finish's finally block; volatile, and read at the start of the synchronized finish,
     * so a second finish or close returns at once.
     */
    private volatile boolean closed = false;
    private CloudSettings cloudSettings;

    public CloudFileIndex(BackupSetType bsetType, String dest, String password, BackupSetEvent bsetEvent, String phase, String indexLocalRoot, CloudSettings cloudSettings) throws CloudException
    {
        super(bsetType, password, bsetEvent, phase, indexLocalRoot);
        this.cloudSettings = cloudSettings;
        this.destination = bsetType.getDestination(dest);
        ArrayList cloudStorageIDs = new ArrayList(16);
        ArrayList cloudManagers = new ArrayList(16);
        long poolableDestID = 0L;
        // For a pooled destination every member gets its own manager, and the pre-poolable ID is
        // kept; otherwise poolableDestID stays 0.
        if ((this.destination instanceof PooledDestination)) {
            PooledDestination poolableDest = (PooledDestination)this.destination;
            poolableDestID = poolableDest.getPrePoolableDestId();
            Iterator iter = poolableDest.getDestinations().iterator();
            while (iter.hasNext()) {
                AbstractDestination d = (AbstractDestination)iter.next();
                String sd = d.getId();
                CloudManager cm = projectInfo.createCloudManager(bsetType, bsetType.openDestination(sd), d, cloudSettings, password);
                // Storage IDs must be numeric strings: new Long throws NumberFormatException
                // otherwise and the constructor fails.
                cloudStorageIDs.add(new Long(sd));
                cloudManagers.add(cm);
            }
        }
        else {
            // A plain destination has exactly one storage, whose ID is the dest string itself.
            String sd = dest;
            CloudManager cm = projectInfo.createCloudManager(bsetType, bsetType.openDestination(sd), this.destination, cloudSettings, password);
            cloudStorageIDs.add(new Long(sd));
            cloudManagers.add(cm);
        }
        this.cloudDestinations = new CloudDestinationSet(cloudStorageIDs, cloudManagers, poolableDestID);
    }

    /**
     * If super.start throws, the finally calls finish(false), which closes the database without
     * uploading anything and still shuts down the managers; after a normal start succ is true and
     * nothing is closed.
     */
    public final void start() throws IndexException, IOException, InterruptedException
    {
        boolean succ = false;
        try {
            super.start();
            succ = true; return;
        }
        finally {
            if (!succ)
                finish(false);
        }
    }

    public final CloudSettings getCloudSettings()
    {
        return this.cloudSettings;
    }

    public final AbstractDestination getDestination()
    {
        return this.destination;
    }

    /**
     * A pooled destination reports the Pooled type name; any other reports the type name of its
     * only storage, found through the ID at position 0.
     */
    public final String getDestinationType()
    {
        if ((this.destination instanceof PooledDestination)) {
            return CloudType.Pooled.name();
        }

        String id = Long.toString(this.cloudDestinations.getDestinationId(0));
        AbstractDestination d = this.backupSet.getDestination(id);

        return d.getTypeName();
    }

    /**
     * For each storage in turn, seeds the remote index folder if it is missing, then mirrors it
     * into the local index path. The loop ends at the first position getCloudManager rejects, so
     * the storage count comes only from the set.
     */
    protected final void downloadBdb()
            throws CloudException, InterruptedException
    {
        String localIndex = getIndexPath();
        // bdbFile must point at the local index file before loadBdb opens it.
        this.bdbFile = new File(localIndex);
        for (int i = 0; ; i++) {
            CloudManager cm = null;
            try {
                cm = this.cloudDestinations.getCloudManager(i);
            }
            catch (IndexOutOfBoundsException ioobe) {
                break;
            }

            copyIndexFiles(cm);

            cm.mirrorDirectory(getRemotePath(cm), true, true, local(localIndex), false, true);
        }
    }

    protected final void loadBdb()
            throws CloudDBException
    {
        String machineID = this.backupSet.getID();
        String vaultPassword = this.backupSet.getName();

        // Opened in "rw" mode over the local file, with every storage's manager passed in through
        // cloudDestinations.
        this.cloudBlockDb = new CloudStorage(machineID, vaultPassword, this.bdbFile, "rw", this.backupSetEvent, this.cloudDestinations, null);
    }

    protected final InputStream openDownloadStream()
    {
        // Always throws: this index arrives through the managers' mirroring in downloadBdb, never
        // as one stream.
        throw new RuntimeException("[RemoteBDB.cloud.getIndexAsStream] This should never been called");
    }

    protected final void rebuildBdb()
            throws IndexException
    {
        try
        {
            // The shared rebuild runs between beginRebuild and endRebuild on this database; an
            // IOException from any of the three is wrapped in an IndexException naming the
            // database.
            this.cloudBlockDb.beginRebuild();

            CloudStorage.rebuildShared();

            this.cloudBlockDb.endRebuild();
        } catch (IOException e) {
            throw new IndexException("[RemoteBDB.cloud.rebuild] Failed to correct index file " + this.cloudBlockDb.toString(), e);
        }
    }

    protected final BaseBackupFileSystem newBackupFileSystem(GeneralEvent gevt, Iterator iter, String start)
    {
        String vpwd = this.backupSet.getID();
        String bset = this.backupSet.getName();
        // The returned file system reads the "Current" view of cloudBlockDb.
        return new CloudFileSystem(bset, vpwd, "Current", false, gevt, this.cloudBlockDb, iter, start, this.projectInfo, this.projectName, this.projectId, this.backupSetEvent);
    }

    public final Iterator queryCurrent(String path)
    {
        return this.cloudBlockDb.query("Current", path, (BackupFileFilter) null);
    }

    public final BackupFileSet getBackupFiles(String fpath)
    {
        return this.cloudBlockDb.getBackupFiles("Current", fpath);
    }

    /**
     * Resolves a link entry: the file stored at the path returned by bf.getTarget().
     */
    public final BackupFile getTargetBackupFile(BackupFile bf)
    {
        String targetPath = bf.getTarget();
        return this.cloudBlockDb.getBackupFile(targetPath);
    }

    public final boolean isEmpty() throws IndexAccessException
    {
        try {
            // An empty path "" checks the whole "Current" view; a CloudDBException becomes an
            // IndexAccessException with a localized message.
            return this.cloudBlockDb.isEmpty("Current", "");
        } catch (CloudDBException e) {
            String label = RemoteBDB.isPrintOut() ? "[RemoteBDB.cloud.isEmpty] " : "";

            String errMsg = label + RemoteBDB.resources.getMessage("REMOTEBDB_DETERMINE_CLOUD_FILE_FAILED", this.cloudBlockDb.toString());

            throw new IndexAccessException(errMsg, e);
        }
    }

    protected final Iterator listCurrent(String path)
    {
        // Callers receive the CloudDBException wrapped as the cause of an IOException. sneakyThrow
        // throws it even though this method declares no checked exception.
        try {
            return this.cloudBlockDb.listAll(path, (BackupFileFilter) null);
        } catch (CloudDBException e) {
            String label = RemoteBDB.isPrintOut() ? "[RemoteBDB.cloud.listAll] " : "";

            String errMsg = label + RemoteBDB.resources.getMessage("REMOTEBDB_LIST_ALL_FILES_FAILED", path, this.cloudBlockDb.toString());

            IOException ioe = new IOException(errMsg);
            ioe.initCause(e);
            throw sneakyThrow(ioe);
        }
    }

    /**
     * Closing counts as success, so close uploads the index, profile and logs.
     */
    public final void close()
    {
        finish(true);
    }

    /**
     * For each storage, in set order, each upload step catches its own Throwable and logs it as an
     * info message, so a failing storage or step does not stop later steps or storages. Before
     * each info message an empty-path LogBackupEvent is fired.
     */
    public final synchronized void finish(boolean success)
    {
        // Repeated calls do nothing once the finally below has set closed.
        if (this.closed) return;
        try {
            if (this.cloudBlockDb != null) {
                this.cloudBlockDb.close(success);
            }
            if (success)
            {
                String label = RemoteBDB.isPrintOut() ? "[RemoteBDB.cloud.uploadIndexFile] " : "";
                for (int i = 0; ; i++) {
                    CloudManager cm = null;
                    try {
                        cm = this.cloudDestinations.getCloudManager(i);
                    }
                    catch (IndexOutOfBoundsException ioobe) {
                        break;
                    }

                    long storageId = this.cloudDestinations.getDestinationId(i);
                    AbstractDestination dest = this.backupSet.getDestination(Long.toString(storageId));

                    String destName = dest.getName();

                    String remotePath = getRemotePath(cm);
                    String localPath = getIndexPath();
                    try
                    {
                        // The remote index folder is created before mirroring into it.
                        if (!cm.exists(remotePath)) {
                            cm.createDirectory(remotePath);
                        }

                        String msg = resources.getMessage("START_MIRROR_INDEX_FILES_TO_DEST", destName, localPath, remotePath);

                        LogBackupEvent evt = new LogBackupEvent();
                        evt.path = "";
                        this.backupSetEvent.fireLogBackupEvent(evt);
                        this.backupSetEvent.fireLogInfoEvent(msg);

                        // Mirrors the local "index" entry, as returned by local(), into the remote
                        // index folder.
                        cm.mirrorTree(local(localPath), remotePath, true, true, false);
                    }
                    catch (Throwable e)
                    {
                        String errMsg = label + RemoteBDB.resources.getMessage("REMOTEBDB_UPLOAD_CACHED_INDEX_FILE_FAILED", localPath, remotePath, cm.toString());

                        LogBackupEvent evt = new LogBackupEvent();
                        evt.path = "";
                        this.backupSetEvent.fireLogBackupEvent(evt);
                        this.backupSetEvent.fireLogInfoEvent(errMsg);
                    }

                    if (ProjectInfo.getProductType().isSyncEnabled()) {
                        // The file name is the profile name, a hyphen, the current year-month-day
                        // and ".xml"; ".cgz" is appended before writing.
                        String fileName = AppConfig.getProfileName() + LogHelper.formatDate(new Date(), "-yyyy-MM-dd") + ".xml";

                        String remoteName = cm.resolveFilePath(CloudPathUtil.getProfileDir(), fileName);

                        String remotePrefix1 = NameDecoder.getParentPath(remoteName);
                        try {
                            License lm = null;
                            try {
                                // When getLicense throws ListedNode, the license carried by that
                                // exception is used instead.
                                lm = this.projectInfo.getLicenseManager().getLicense(false);
                            }
                            catch (ListedNode ne) {
                                lm = ne.getLicense();
                            }

                            // The profile is saved only under an unrestricted license, and it is
                            // written through a stream opened with the license key.
                            if (!lm.isRestricted())
                            {
                                String msg = resources.getMessage("START_SAVE_PROFILE_TO_DEST", destName, remoteName);

                                LogBackupEvent evt = new LogBackupEvent();
                                evt.path = "";
                                this.backupSetEvent.fireLogBackupEvent(evt);
                                this.backupSetEvent.fireLogInfoEvent(msg);

                                if (!cm.exists(remotePrefix1)) {
                                    cm.createDirectory(remotePrefix1);
                                }

                                remoteName = remoteName + ".cgz";
                                OutputStream os = cm.openWrappedOutput(remoteName, true, true, lm.getKey());
                                try
                                {
                                    this.projectInfo.getProfile().writeTo(os);
                                } finally {
                                    os.close();
                                }

                            }

                        }
                        catch (Throwable error)
                        {
                            String errMsg = label + RemoteBDB.resources.getMessage("REMOTEBDB_SAVE_PROFILE_FAILED", remoteName, cm.toString()) + error.getMessage();

                            LogBackupEvent evt = new LogBackupEvent();
                            evt.path = "";
                            this.backupSetEvent.fireLogBackupEvent(evt);
                            this.backupSetEvent.fireLogInfoEvent(errMsg);
                        }

                    }

                    File logLocalDir = new File(this.projectInfo.getLogDir(), this.backupSet.getID());
                    String localDirPath = logLocalDir.getPath();
                    String logRemoteDir = cm.resolveFilePath(null, CloudPathUtil.getLogDir(this.backupSet.getID()));

                    // Log files are synced only when the job was not cancelled and sync is
                    // enabled; in every other case the skip message below is logged instead.
                    if ((!this.cancelled) && (ProjectInfo.getProductType().isSyncEnabled())) {
                        try {
                            String msg = resources.getMessage("START_SYNC_LOG_FILES_TO_DEST", destName, localDirPath, logRemoteDir);

                            LogBackupEvent evt = new LogBackupEvent();
                            evt.path = "";
                            this.backupSetEvent.fireLogBackupEvent(evt);
                            this.backupSetEvent.fireLogInfoEvent(msg);

                            cm.mirrorTree(local(localDirPath), logRemoteDir, true, true, true);
                        }
                        catch (Throwable error)
                        {
                            String errMsg = label + RemoteBDB.resources.getMessage("REMOTEBDB_SYNC_LOG_FILES_FAILED", localDirPath, logRemoteDir, cm.toString()) + error.getMessage();

                            LogBackupEvent evt = new LogBackupEvent();
                            evt.path = "";
                            this.backupSetEvent.fireLogBackupEvent(evt);
                            this.backupSetEvent.fireLogInfoEvent(errMsg);
                        }

                    }
                    else
                    {
                        String msg = resources.getMessage("SKIP_SYNC_LOG_FILES_TO_DEST", destName, localDirPath, logRemoteDir);

                        LogBackupEvent evt = new LogBackupEvent();
                        evt.path = "";
                        this.backupSetEvent.fireLogBackupEvent(evt);
                        this.backupSetEvent.fireLogInfoEvent(msg);
                    }
                }
            }
        } finally {
            // Runs whether or not the close and uploads succeeded: the listener is removed, closed
            // is set, and every manager is shut down in set order.
            this.generalEvent.removeListener(this.eventListener);
            this.closed = true;
            int i = 0;
            while (this.cloudDestinations != null) {
                CloudManager cm;
                try {
                    cm = this.cloudDestinations.getCloudManager(i);
                }
                catch (IndexOutOfBoundsException ioobe)
                {
                    break;
                }
                cm.shutdown();
                i++;
            }
        }
    }

    /**
     * Copies only when the remote index folder is missing. It creates the folder, then copies
     * every plain file whose name starts with "index" from the set's source folder; an existing
     * folder, even an empty one, gets nothing.
     */
    private void copyIndexFiles(CloudManager cm)
            throws CloudException
    {
        String remoteDir = getRemotePath(cm);
        if (cm.exists(remoteDir)) return;
        cm.createDirectory(remoteDir);
        String sourceDir = cm.resolveFilePath(null, IndexPathUtil.getIndexSourceDir(this.backupSet.getID()));

        for (FolderIterator fi = cm.iterateFolder(sourceDir); fi.hasNext(); )
        {
            FileAttribute fa = (FileAttribute)fi.next();
            if (fa.getFileSystemObjectType() != FileSystemObjectType.FILE)
                continue;
            String fileName = fa.getName();
            if (!fileName.startsWith("index"))
                continue;
            cm.copyFile(sourceDir, fileName, remoteDir, fileName);
        }
    }

    public final CloudDestinationSet getCloudDestinations()
    {
        return this.cloudDestinations;
    }

    /** The index database (the name the backup commands use). */
    public final CloudStorage getCloudStorage()
    {
        return this.cloudBlockDb;
    }

    /** Where the jobs of the set keep their data on a storage: one folder per job under it (see afc.bfs.cloud.CloudManager). */
    public final String getRoot(CloudManager cm)
    {
        return cm.resolveFilePath(null, this.backupSet.getID() + "/files");
    }

    public final CloudStorage getIndexDb()
    {
        return this.cloudBlockDb;
    }

    /** The index database (the restore actions' name). */
    public final CloudStorage getStorage()
    {
        return this.cloudBlockDb;
    }

    /** The index that holds a file of a set backed up from several computers: this one, which holds every computer's files. */
    public final CloudFileIndex getHostCloud(BackupFile file)
    {
        return this;
    }

    /**
     * Each manager resolves the set's index folder on its own storage, so the remote path can
     * differ per storage.
     */
    public final String getRemotePath(CloudManager cm)
    {
        return cm.resolveFilePath(null, IndexPathUtil.getIndexDir(this.backupSet.getID()));
    }

    /** A local path as the managers' local side takes it: relative to this index's folder (their local root). */
    private String local(String path)
    {
        return this.directory.getAbsoluteFile().toPath().relativize(new File(path).getAbsoluteFile().toPath()).toString();
    }

    /**
     * The absolute path of the file "index" inside this index's folder; passed through local() it
     * becomes just "index".
     */
    private String getIndexPath()
    {
        return new File(this.directory.getAbsolutePath(), "index").getAbsolutePath();
    }

    public final String toString()
    {
        StringBuffer sb = new StringBuffer("Cloud{");
        sb.append("dest2Cloud=").append(this.cloudDestinations);
        sb.append(", cldbsc=").append(this.cloudBlockDb);
        sb.append('}');
        return sb.toString();
    }

    // Throws a checked exception from a method that does not declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }

    public final CloudDestinationSet getDestinationSet()
    {
        return getCloudDestinations();
    }

    /** Closes the index; a kept index goes back to the destination. */
    public final void release(boolean keep)
    {
        // With keep false nothing is uploaded, but the database is still closed and the managers
        // are still shut down.
        finish(keep);
    }

    /** Where the index lies on a storage of the destination. */
    public final String getBdbPath(CloudManager cm)
    {
        // Same as getRemotePath.
        return getRemotePath(cm);
    }

    /** The local folder the index is kept in while the job runs. */
    public final File getCacheFolder()
    {
        return this.directory;
    }

    /** The restore side of the index: its jobs and the versions seen at a job. */
    public final com.ixdaria.afc.bfs.cloud.CloudOperations getOperations()
    {
        // Builds a new CloudOperations over this index on each call.
        return new com.ixdaria.afc.bfs.cloud.CloudOperations(this);
    }
}
