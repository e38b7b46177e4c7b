/*
 * Updates the VM disk copies once per destination under the job's lock, logs the bytes read, and
 * backs up the handler's spool folder. createRequestGenerator passes the handler to
 * CloudFileBackupBase. The wrapped uploader skips every ".cbt" file and files the rest under
 * "VMware", with the spool prefix removed.
 */
package com.ixdaria.obc.core.action.cloud;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.ani.util.NativeFile;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.CloudFileBackupBase;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.alrero.backupcmd.BackupSetInitException;
import com.alrero.backupcmd.UploadRequest;
import com.alrero.backupcmd.VMwareBackupSet;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The backup of a VMware set to one destination: the set's handler brings the local copies of
 * the VMs' disks up to date through VDDK (changed areas only after the first run), and the
 * copies are backed up as "VMware/<VM>/<disk>"; the change-tracking records beside them stay
 * local.
 */
final class VMwareBackupManager extends CloudDestinationBackup
{
    private final VMwareBackupSet handler;

    VMwareBackupManager(BackupSetType backupSet, String jobId, String jobType, BackupSetEvent event, String runId, CloudBackupSetCommand command,
        AbstractDestination destination) throws IOException, BackupSetInitException
    {
        super(backupSet, jobId, jobType, event, runId, command, destination);
        // The handler is always built from the set, never from a callback; a failed build leaves
        // the constructor by exception.
        this.handler = new VMwareBackupSet(backupSet);
    }

    // What the manager's listeners (DiskSkippedListener) log with and through.
    static ObcRes getResources() { return ProjectInfo.getResources(); }
    /**
     * Both resource accessors return ProjectInfo's resources, and both event accessors return the
     * same backupEvent.
     */
    static ObcRes getVmwareResources() { return ProjectInfo.getResources(); }
    static BackupSetEvent getInfoEvent(VMwareBackupManager m) { return m.backupEvent; }
    static BackupSetEvent getBackupEvent(VMwareBackupManager m) { return m.backupEvent; }

    /** Updates the disk copies (one destination at a time) and backs up their folder. */
    protected ArrayList collectSources(BackupSetType backupSet)
    {
        // Destination runs that share this job object take turns reading the disks into the one
        // spool folder.
        synchronized (this.job)
        {
            handler.execute(backupEvent, jobName);
        }
        // The byte count is logged after the lock is released, once per destination.
        backupEvent.fireLogInfoEvent("[VMwareBackupManager] " + handler.getBytesRead() + " bytes read from the VM disks");
        ArrayList sources = new ArrayList(1);
        sources.add(handler.getSpoolDir().getAbsolutePath());
        return sources;
    }

    /** The disks' data is read from the host (VDDK) as the set's type has it. */
    protected void createRequestGenerator()
    {
        // Built with the handler, so the generator can read the disks through it.
        this.requestGenerator = new CloudFileBackupBase(this.backupEvent, this.backupSet, this.jobName, this.fileQueue, this.core, this.backupType,
            this.cloudSettings, this.workingDir, handler);
    }

    protected UploadRequest createUploader()
    {
        final UploadRequest files = super.createUploader();
        final String spool = handler.getSpoolDir().getAbsolutePath();
        return new UploadRequest()
        {
            public boolean isSelected(BackupSetType set, String path, boolean caseSensitive)
            {
                // The check is case-sensitive: "disk.cbt" stays local, but "disk.CBT" is uploaded.
                return !path.endsWith(".cbt");
            }

            public BackupFileLocal createBackupFile(NativeFile file, String path)
            {
                BackupFileLocal bfl = files.createBackupFile(file, path);
                // Spool "/s" and path "/s/vm1/disk1.vmdk" give "VMware/vm1/disk1.vmdk".
                bfl.setFullPath("VMware" + path.substring(spool.length()).replace(File.separatorChar, '/'));
                return bfl;
            }
        };
    }
}
