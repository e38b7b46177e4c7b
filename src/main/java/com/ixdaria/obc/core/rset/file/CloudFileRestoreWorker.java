/*
 * Replaces FileRestoreWorker's download stream with a read from the restore set's storage
 * destination. The path is built from the set id, the file's backup job and its full path, and the
 * stream is wrapped in a TrackingInputStream like a server download.
 */
package com.ixdaria.obc.core.rset.file;

import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.bfs.cloud.CloudManager;

import java.io.File;

/**
 * The download worker of a restore from a storage destination (local disk or cloud) instead of the
 * backup server: a version's bytes are read as the backup stored them on the destination (see
 * afc.bfs.cloud.CloudManager.getDataPath); decrypting, checking and moving them into place is the
 * worker's as for a server download.
 */
public class CloudFileRestoreWorker extends FileRestoreWorker
{
    public CloudFileRestoreWorker(RestoreContext task, RestoreFile restoreFile, RestoreFileSet set, File localFile, File targetFile, String path, boolean skipModifiedTime)
    {
        super(task, restoreFile, set, localFile, targetFile, path, skipModifiedTime);
    }

    protected TrackingInputStream openDownloadStream(String restoreJob, RestoreFile restoreFile, boolean mergeDelta, String key)
    {
        try
        {
            // Always uses the destination at index 0 of the connection's cloud destinations.
            com.ixdaria.afc.cloud.CloudManager storage = task.restoreSet.getConnection().getCloudDestinations().getCloudManager(0);
            String path = CloudManager.getDataPath(task.restoreSet.getBackupSetId(), restoreFile.getBackupJob(), restoreFile.getFullPath());
            return new TrackingInputStream(storage.openInputStream(path));
        }
        catch (java.io.IOException e)
        {
            // openDownloadStream declares no checked exceptions, so an IOException from opening
            // the stream is rethrown as UncheckedIOException with the same message and cause.
            throw new java.io.UncheckedIOException(e.getMessage(), e);
        }
    }
}
