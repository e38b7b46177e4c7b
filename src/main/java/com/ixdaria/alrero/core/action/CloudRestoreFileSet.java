/*
 * Picks the cloud storage each restored file is read from, for the Exchange Server restore action.
 * The handler takes its session from the owning action and hands download-job creation back to
 * that action's createDownloadFileSet. Storage is chosen per call in one of three ways: a cloud
 * fixed at construction when a backup file was given; otherwise, for multi-host sets, a host cloud
 * looked up per file and kept in the shared cloud field; otherwise the base handler's storage.
 */
package com.ixdaria.alrero.core.action;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.RestoreFile;
import com.alrero.backupcmd.CloudStorage;
import com.ixdaria.obc.core.bset.file.CloudFileIndex;
import com.ixdaria.obc.core.rset.file.RestoreFileSet;
import com.ixdaria.obx.core.restore.file.RestoreFileHandler;

public class CloudRestoreFileSet extends RestoreFileHandler
{
    final ExchangeServerRestoreAction exchangeAction;
    CloudFileIndex cloud = null;
    private BackupFile backupFile = null;

    protected CloudRestoreFileSet(ExchangeServerRestoreAction action)
    {
        this(action, null);
    }

    protected CloudRestoreFileSet(ExchangeServerRestoreAction action, BackupFile backupFile)
    {
        super(action, action.getRestoreSession());
        exchangeAction = action;

        this.backupFile = backupFile;
        // With a backup file on a multi-host backup set, the cloud is that file's host cloud; in
        // every other case, including a null backup file, it is the profile's cloud.
        cloud = backupFile != null ? exchangeAction.restoreContext.profile.getBackupSet().isMultipleHostBackupSet() ? exchangeAction.restoreContext.profile.getCloud().getHostCloud(backupFile) : exchangeAction.restoreContext.profile.getCloud() : exchangeAction.restoreContext.profile.getCloud();
    }

    @Override
    protected RestoreFileSet createDownloadJob(RestoreFile restoreFile)
    {
        return exchangeAction.createDownloadFileSet(restoreFile, false);
    }

    @Override
    protected CloudStorage getCloudStorage(RestoreFile cloudBackupFile)
    {
        // A null file skips all cloud resolution and uses the base handler's storage.
        if (cloudBackupFile == null)
        {
            return super.getCloudStorage(cloudBackupFile);
        }

        // When the handler was built for one backup file, that file's cloud serves every file
        // passed in, whatever host owns it.
        if (backupFile != null && cloud != null)
        {
            return cloud.getStorage();
        }
        else
        {
            // For a multi-host backup set, look up the cloud of the host that owns the file
            if (cloudBackupFile != null && exchangeAction.restoreContext.profile.getBackupSet().isMultipleHostBackupSet())
            {
                cloud = exchangeAction.restoreContext.profile.getCloud().getHostCloud(cloudBackupFile);
            }
        }

        // If no cloud was resolved, storage falls back to the base handler.
        return cloud == null ? super.getCloudStorage(cloudBackupFile) : cloud.getStorage();
    }
}
