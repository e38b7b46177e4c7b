/*
 * Database stage of a ShadowProtect backup. It picks a working directory from the snapshot helper
 * stored on the parent. It then builds a file request generator, a file backup writer and a
 * ShadowProtect upload request over that directory and the shared spool area. Interrupts go to the
 * parent, and completeProfile does nothing in this stage.
 */
package com.ixdaria.obc.core.action.cloud;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.NameDecoder;
import com.ixdaria.obc.core.bset.file.CloudFileBackupBase;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.alrero.backupcmd.FileBackupWriter;
import com.alrero.backupcmd.ShadowProtectUploadRequest;
import com.alrero.backupcmd.UploadRequest;

import java.io.File;
import java.io.IOException;

public final class ShadowProtectDbCmd extends EventDrivenBackupTask
{
    private final BackupShadowProtectCmd parent;

    /**
     * Constructor.
     */
    public ShadowProtectDbCmd(
        BackupShadowProtectCmd backupShadowProtectCmd,
        BackupSetType backupSet,
        String backupSetId,
        String backupMode,
        BackupSetEvent backupEvent,
        String destinationDrive,
        File backupSourcePath,
        AbstractDestination destinationParameter)
        throws IOException
    {
        super(
            backupSet,
            backupSetId,
            backupMode,
            backupEvent,
            destinationDrive,
            BackupShadowProtectCmd.getBackupContext(backupShadowProtectCmd),
            destinationParameter,
            backupSourcePath);

        this.parent = backupShadowProtectCmd;

        // Needs the file stage to have set the snapshot already; the data path is joined directly
        // to the set id, with no separator.
        File f = new File(BackupShadowProtectCmd.getSnapshot(parent).getDataPath() + currentBackupSet.getId());
        // If that directory exists and sourceName is not DATABASE, it is reused as the working
        // directory. For DATABASE its parent directory is deleted, and the working directory falls
        // through to the snapshot root path plus a separator plus the set id.
        if (NameDecoder.exists(f)) {
            if (!"DATABASE".equals(sourceName)) {
                workingDir = f.getCanonicalPath();
                return;
            }
            NameDecoder.deleteDir(f.getParentFile());
        }
        f = new File(BackupShadowProtectCmd.getSnapshot(parent).getRootPath() + File.separator + currentBackupSet.getId());
        workingDir = f.getCanonicalPath();
    }

    protected void createRequestGenerator()
    {
        requestGenerator = new CloudFileBackupBase(backupEvent, backupSet, jobName, fileQueue, core, backupType, cloudSettings, workingDir);
    }

    protected void createBackupWriter(boolean bio)
    {
        fileBackup = new FileBackupWriter(core, backupSet, remoteFileListing, backupEvent, requestGenerator, workingDir);
    }

    protected UploadRequest createUploader()
    {
        return new ShadowProtectUploadRequest(messages, backupSet, backupEvent, destination, true, workingDir, spoolArea);
    }

    protected void completeProfile() {}

    public void interrupt()
    {
        parent.interrupt();
    }
}
