/*
 * run checks the backup type, points the subclass's handler at it and starts the private Job, a
 * CloudDestinationBackup whose hooks call back into this class. When the job creates its change
 * file, it first copies its remote listing and request generator into lastBackupList and
 * requestGenerator, which createBackupWriter reads. When it uploads, prepareBackup and
 * collectBackupFiles run in that order, the latter filling entries, and then the uploader from
 * createUploader receives that map. Subclasses supply the VSS handler and the type checks, and may
 * override the hooks that do nothing by default.
 */
package com.ixdaria.obc.core.action.cloud;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.PoolTask;
import com.ixdaria.afc.vssdatabase.IVSSBasic;
import com.ixdaria.afc.vssdatabase.VSSDatabaseEvent;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.BackupSetChangeFile;
import com.ixdaria.obc.core.bset.file.RemoteBDB;
import com.ixdaria.obc.core.bset.file.RequestGenerator;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.alrero.backupcmd.SqlBackupWriter;
import com.alrero.backupcmd.SqlUploadRequest;
import com.alrero.backupcmd.UploadRequest;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The base of the backup commands of an application whose data a VSS writer hands over (SQL
 * Server, Exchange Server, Hyper-V). The job is a destination backup (licence, the destination's
 * index, change table, upload, logs) whose sources are the writer's components: the subclass
 * lists them (collectBackupFiles) as entries by parent path, its upload request hands them over,
 * and its change file decides what each run sends.
 */
abstract class AbstractBackupCmd implements PoolTask
{
    /** The file lists of the databases a previous run collected. */
    protected static final class FileListCache
    {
        private final HashMap fileMap = new HashMap();
        private final HashMap componentMap = new HashMap();

        /**
         * An empty file map signals that the databases must be listed again; the component map
         * plays no part in this check.
         */
        public boolean isRefreshRequired() { return fileMap.isEmpty(); }

        public HashMap getFileMap() { return fileMap; }

        public HashMap getComponentMap() { return componentMap; }

        /**
         * Both setters copy the given entries into the kept maps, so a map obtained earlier from a
         * getter sees the new contents.
         */
        public void setFileMap(HashMap map) { fileMap.clear(); fileMap.putAll(map); }

        public void setComponentMap(HashMap map) { componentMap.clear(); componentMap.putAll(map); }
    }

    protected static final ObcRes obcRes = ProjectInfo.getResources();
    protected final VSSDatabaseEvent dbEvent = new VSSDatabaseEvent();
    protected final FileListCache fileListCache = new FileListCache();
    protected final ProjectInfo projectInfo;
    protected final BackupSetType currentBackupSet;
    protected final BackupSetEvent backupSetEvent;
    protected final AbstractDestination destination;
    protected final CloudBackupSetCommand backupCmd;
    protected final String backupType;
    protected String workDir;
    protected BackupSetChangeFile backupWriter;
    protected RemoteBDB lastBackupList;
    protected RequestGenerator requestGenerator;
    /** The entries the upload hands over, by parent path ("" for the top). */
    protected final HashMap entries = new HashMap();
    private final Job job;

    AbstractBackupCmd(BackupSetType backupSet, String jobName, String backupType, BackupSetEvent event, String emailFilter,
                      CloudBackupSetCommand backupCmd, AbstractDestination destination) throws IOException
    {
        this.projectInfo = backupSet.getContext();
        this.currentBackupSet = backupSet;
        this.backupSetEvent = event;
        this.backupType = backupType;
        this.backupCmd = backupCmd;
        this.destination = destination;
        this.job = new Job(backupSet, jobName, backupType, event, emailFilter, backupCmd, destination);
        // The working folder comes from the job, so the job must be built first; the change file
        // and the uploader both work in it.
        this.workDir = job.getWorkingDir();
    }

    /** The job of the destination: the file job's steps, with the writer's components as its sources. */
    private final class Job extends CloudDestinationBackup
    {
        Job(BackupSetType backupSet, String jobName, String backupType, BackupSetEvent event, String emailFilter, CloudBackupSetCommand command,
            AbstractDestination destination) throws IOException
        {
            super(backupSet, jobName, backupType, event, emailFilter, command, destination);
        }

        String getWorkingDir()
        {
            return workingDir;
        }

        protected void createBackupWriter(boolean fullBackup)
        {
            // These two fields are copied before the outer createBackupWriter runs because
            // SqlBackupWriter is built from them; reversing the order would pass it old or null
            // values.
            AbstractBackupCmd.this.lastBackupList = remoteFileListing;
            AbstractBackupCmd.this.requestGenerator = requestGenerator;
            AbstractBackupCmd.this.createBackupWriter(fullBackup);
            // The outer writer becomes the job's fileBackup, so the job records changes through
            // the subclass's writer.
            fileBackup = backupWriter;
        }

        protected UploadRequest createUploader()
        {
            return AbstractBackupCmd.this.createUploader();
        }

        protected void uploadBackupFiles()
        {
            if (isRunning() || fileBackup == null)
                return;
            try
            {
                // prepareBackup must come before collectBackupFiles, and both must come before
                // createUploader, because the uploader is handed the entries map that collecting
                // fills.
                AbstractBackupCmd.this.prepareBackup();
                AbstractBackupCmd.this.collectBackupFiles();
                runUpload(createUploader(), AbstractBackupCmd.this.getBackupFileList(backupSet));
            }
            catch (Exception e)
            {
                // Any failure is reported as an error event prefixed with the concrete class name
                // and is not rethrown to the job.
                backupEvent.fireErrorEvent("[" + AbstractBackupCmd.this.getClass().getSimpleName() + ".uploadBackupFiles] " + e.getMessage());
            }
        }

        protected void releaseResources()
        {
            try
            {
                // The outer releaseResources runs in finally, so the subclass cleans up even when
                // the job's own release throws.
                super.releaseResources();
            }
            finally
            {
                AbstractBackupCmd.this.releaseResources();
            }
        }

        boolean stopped()
        {
            return isStopped();
        }
    }

    protected abstract void checkBackupType();

    protected abstract IVSSBasic.BackupOption getBackupOption();

    protected abstract void setBackupPath(String type);

    /** The sources the job scans besides the entries (none). */
    protected ArrayList getBackupFileList(BackupSetType profile)
    {
        return new ArrayList(1);
    }

    /** The change file of an application backup, which keeps to the backup type. */
    protected void createBackupWriter(boolean startFromBeginning)
    {
        // The writer is built from the last run's remote listing and from the request generator
        // the job copied in just before, and it works in workDir.
        backupWriter = new SqlBackupWriter(projectInfo, currentBackupSet, lastBackupList, backupSetEvent, backupType, requestGenerator, workDir);
    }

    /** The upload of the entries. */
    protected UploadRequest createUploader()
    {
        SqlUploadRequest request = new SqlUploadRequest(obcRes, currentBackupSet, backupSetEvent, destination, true, workDir);
        // This is called after collectBackupFiles, so the entries map passed here already holds
        // every component to send.
        request.setFileMap(entries);
        return request;
    }

    protected abstract void setVssBasic(IVSSBasic vss);

    protected abstract IVSSBasic getVssBasic();

    /** Before the components are listed (the handler takes the index of the last run). */
    protected void prepareBackup() { }

    protected void releaseResources() { }

    /** Lists the components and their files into the upload request's map. */
    protected void collectBackupFiles() { }

    protected void unregisterListener() { }

    protected boolean isInterrupted() { return job.stopped(); }

    void log(String message) { backupSetEvent.fireLogInfoEvent(message); }

    void logWarning(String message) { backupSetEvent.fireLogWarnEvent(message); }

    void logError(String message) { backupSetEvent.fireLogErrorEvent(message); }

    /** The entry of a file the command adds itself (the writer's component and writer descriptions), backed up under path. */
    protected BackupFileLocal createFileEntry(File file, String path, String displayName)
    {
        // Directories are typed "T" and files "F". The size goes in two positions and again as
        // text, and the modification time goes as text in milliseconds, so the positional
        // arguments must keep their order.
        long size = file.length();
        return new BackupFileLocal(file.isDirectory() ? "T" : "F", "", path, Long.toString(file.lastModified()), -1L, "", false, "",
            size, size, "", -1, -1, "", "", "", "", "", "", "", "", "", Long.toString(size), "", displayName, file.getAbsolutePath(), "");
    }

    /** The entry of a component of the writer's tree (a folder of the backup): its path, ext type and the description kept with it. */
    protected static BackupFileLocal createNodeEntry(String path, String type, String displayName, String parameters)
    {
        // Nodes are always folders ("T") with size 0 and time "0". The path serves as both the
        // backup path and the local path, the type and parameters go in later constructor
        // positions, and the four setters below fix the file-system object fields after
        // construction.
        BackupFileLocal bfl = new BackupFileLocal("T", "", path, "0", -1L, "", false, "", 0L, 0L, "", -1, -1, "", "", "", "", "", "", "",
            parameters, type, "0", "", displayName, path, "");
        bfl.setFileSystemObjectType((byte) 0);
        bfl.setFileSystemObjectTargetPath("");
        bfl.setFileSystemObjectTargetCanonicalPath("");
        bfl.setFileSystemObjectTargetType((byte) 1);
        return bfl;
    }

    /** Files the entry under its parent path in the map of the upload ("" for the top). */
    protected static void putEntry(HashMap map, String parent, BackupFileLocal entry)
    {
        ArrayList list = (ArrayList) map.get(parent);
        // The list for a parent is made on first use, and an entry equal to one already filed is
        // skipped, so putEntry(map, "", e) called twice leaves one e under "".
        if (list == null) map.put(parent, list = new ArrayList());
        if (!list.contains(entry)) list.add(entry);
    }

    /** Checks the backup type, points the handler at it and runs the job. */
    public void run()
    {
        try
        {
            // An exception from checkBackupType or setBackupPath stops the run before the job
            // starts, but the finally block still unregisters the listener.
            checkBackupType();
            setBackupPath(backupType);
            job.run();
        }
        finally
        {
            unregisterListener();
        }
    }
}
