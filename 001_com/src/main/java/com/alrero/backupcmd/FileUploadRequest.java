package com.alrero.backupcmd;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.ani.util.NativeFile;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.bset.file.ShadowCopy;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSetType;

import java.io.File;

/**
 * The upload request of a file backup set: an entry is read from the shadow copy of its volume
 * when the job made one, and recorded with its time, size, type and permissions.
 */
public class FileUploadRequest extends UploadRequest
{
    private final ShadowCopy shadowCopy;
    private final BackupSetType backupSet;
    private final boolean fullUpload;
    private final String workingDir;

    public FileUploadRequest(ShadowCopy shadowCopy, ObcRes messages, BackupSetType backupSet, BackupSetEvent event,
                             boolean fullUpload, String workingDir)
    {
        this.shadowCopy = shadowCopy;
        this.backupSet = backupSet;
        this.fullUpload = fullUpload;
        this.workingDir = workingDir;
    }

    /** Whether every file goes up whole (no earlier backup of the sources to compare with). */
    public final boolean isFullUpload()
    {
        return fullUpload;
    }

    public BackupFileLocal createBackupFile(NativeFile file, String path)
    {
        String readPath = shadowCopy != null && shadowCopy.IsSnapShotCreated() ? shadowCopy.VolumeToShadowPath(path) : path;
        BackupFileLocal bfl = AbstractBackupSetCmd.convertFileToBackupFile(new File(readPath), path, "");
        bfl.setFilePermission(file.getFilePermission());
        return bfl;
    }
}
