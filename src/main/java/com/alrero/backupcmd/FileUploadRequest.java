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
        File f = new File(readPath);
        long size = f.isDirectory() ? 0L : f.length();
        // type "T" for a folder, "F" for a file; read from readPath, backed up under path
        BackupFileLocal bfl = new BackupFileLocal(f.isDirectory() ? "T" : "F", "", path, Long.toString(f.lastModified()), -1L, "",
            false, "", size, size, "", -1, -1, "", "", "", "", "", "", "", file.getFilePermission(), "", Long.toString(size), "", "",
            f.getAbsolutePath(), "");
        bfl.setFileSystemObjectType(f.isDirectory() ? (byte) 0 : (byte) 2);
        return bfl;
    }
}
