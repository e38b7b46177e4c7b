/*
 * Stand-in for the base of the database backup commands that read their databases through a
 * Windows VSS writer (BackupSQLCmd: SQL Server). VSS and SQL Server are not on this platform, so
 * the command's run reports the database backup unavailable; the members are those its subclass
 * uses (the job's parts and the hooks of the run).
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
import com.alrero.backupcmd.UploadRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

abstract class AbstractBackupCmd implements PoolTask
{
    /** The file lists of the databases a previous run collected. */
    protected static final class FileListCache
    {
        private final HashMap fileMap = new HashMap();
        private final HashMap componentMap = new HashMap();

        public boolean isRefreshRequired() { return fileMap.isEmpty(); }

        public HashMap getFileMap() { return fileMap; }

        public HashMap getComponentMap() { return componentMap; }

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
    protected final String workDir;
    protected BackupSetChangeFile backupWriter;
    protected RemoteBDB lastBackupList;
    protected RequestGenerator requestGenerator;

    AbstractBackupCmd(BackupSetType backupSet, String jobName, String backupType, BackupSetEvent event, String emailFilter,
                      CloudBackupSetCommand backupCmd, AbstractDestination destination)
    {
        this.projectInfo = backupSet.getContext();
        this.currentBackupSet = backupSet;
        this.backupSetEvent = event;
        this.backupType = backupType;
        this.backupCmd = backupCmd;
        this.destination = destination;
        this.workDir = new File(backupSet.getTempDir(), backupSet.getId()).getPath();
    }

    protected abstract void checkBackupType();

    protected abstract IVSSBasic.BackupOption getBackupOption();

    protected abstract void setBackupPath(String type);

    protected abstract ArrayList getBackupFileList(BackupSetType profile);

    protected abstract void createBackupWriter(boolean startFromBeginning);

    protected abstract UploadRequest createUploader();

    protected abstract void setVssBasic(IVSSBasic vss);

    protected abstract IVSSBasic getVssBasic();

    protected void prepareBackup() { }

    protected void releaseResources() { }

    protected void collectBackupFiles() { }

    protected void unregisterListener() { }

    protected boolean isInterrupted() { return false; }

    void log(String message) { backupSetEvent.fireLogInfoEvent(message); }

    void logWarning(String message) { backupSetEvent.fireLogWarnEvent(message); }

    void logError(String message) { backupSetEvent.fireLogErrorEvent(message); }

    protected BackupFileLocal createFileEntry(File file, String path, String extra)
    {
        long size = file.length();
        return new BackupFileLocal(file.isDirectory() ? "T" : "F", "", path, Long.toString(file.lastModified()), -1L, "", false, "",
            size, size, "", -1, -1, "", "", "", "", "", "", "", "", "", Long.toString(size), "", extra, file.getAbsolutePath(), "");
    }

    public void run()
    {
        try
        {
            backupSetEvent.fireLogErrorEvent("[" + getClass().getSimpleName() + "] The VSS database backup of '" + currentBackupSet.getName()
                + "' is not available on this platform.");
        }
        finally
        {
            unregisterListener();
        }
    }
}
