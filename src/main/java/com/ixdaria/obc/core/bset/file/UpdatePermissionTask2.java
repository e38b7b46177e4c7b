/*
 * Sends the permission or property values of one backup entry to the cloud record under the
 * Current job, without uploading any data. The constructor picks the progress message key: mail
 * property for MAPI sets, resource in resource mode, and permission otherwise. run fires the local
 * update and upload log events first, then calls updatePermission.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.bfs.cloud.CloudInfo;
import com.ixdaria.afc.event.LocalProcessEvent;
import com.ixdaria.afc.event.ProgressEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.alrero.backupcmd.AppConfig;
import com.alrero.backupcmd.JobState;
import com.alrero.backupcmd.ResourceSource;

public class UpdatePermissionTask2
    extends CloudBackupRequestTask
{
    private String messageKey = "PERMISSION";

    public UpdatePermissionTask2(RequestGenerator requestGenerator, BackupFileLocal backupFile, CloudInfo cloudManager, MAPIExMessageBackupManager mapiBackupManager, JobState jobState, ResourceSource resourceSource)
    {
        super(requestGenerator, backupFile, cloudManager, mapiBackupManager, jobState, resourceSource);

        // The MAPI check comes first, so it wins when resource mode is also on.
        if ("Microsoft Exchange Mail (MAPI)".equals(backupSet.getType()))
        {
            messageKey = "MAIL_PROPERTY";
        }
        else if (AppConfig.resourceMode)
        {
            messageKey = "RESOURCE";
        }
    }

    public void run()
    {
        String backupFileFullPath = backupFile.getFullPath();
        String displayPath = getDisplayPath(backupFile);
        String permType = backupFile.getType();
        String permValues = backupFile.getFilePermission();
        String extType = backupFile.getExtType();
        String msgText = resources.getMessage("BS_GENERAL_MSG", resources.getMessage("UPDATE"), resources.getMessage(messageKey));
        String msg = new StringBuffer("[").append(msgText).append("]").toString();
        ProgressEvent event = new ProgressEvent("upd", msg, displayPath, "", 100);

        eventSink.fireUpdatePermissionLocalEvent(backupFile);
        eventSink.fireLogUploadEvent(event);
        try
        {
            cloudManager.updatePermission("Current" , backupFileFullPath, permType, permValues, extType, ownerId, cloudInfo);

            // The LocalProcessEvent is fired only after updatePermission returns normally.
            LocalProcessEvent pEvent = new LocalProcessEvent();
            eventSink.fireSetLocalProcessEvent(pEvent);
        }
        catch (Throwable t)
        {
            String errMsg = "[UpdatePermissionTask.cloud.run] Unknown IOException. Error=" + ExceptionUtil.getStackTrace(t);
            eventSink.fireLogErrorEvent(errMsg);
        }
    }
}
