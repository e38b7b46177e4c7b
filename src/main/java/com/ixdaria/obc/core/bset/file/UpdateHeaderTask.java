/*
 * Updates the stored header of one entry in the Current area of cloud storage. It fires the local
 * header event and an upload log event at progress 100, then calls updateHeader with the path, a T
 * or F type, the display name and the owner. On success it fires a process-end event and marks the
 * file done. Unlike the sibling tasks it has no stopped check, and a failure is only logged as an
 * error event, leaving the file neither done nor failed.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.bfs.cloud.CloudInfo;
import com.ixdaria.afc.event.ProcessEndEvent;
import com.ixdaria.afc.event.ProgressLogEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.alrero.backupcmd.JobState;
import com.alrero.backupcmd.ResourceSource;

/**
 *
 * Send update header request
 *
 */
public final class UpdateHeaderTask extends CloudBackupRequestTask
{
    public UpdateHeaderTask(RequestGenerator gen, BackupFileLocal backupFile,
                            CloudInfo cloudInfo, MAPIExMessageBackupManager mapiBackupManager,
                            JobState jobState, ResourceSource resourceSource)
    {
        super(gen, backupFile, cloudInfo, mapiBackupManager, jobState, resourceSource);
    }

	public final void run()
	{
		String fullPath = backupFile.getFullPath();
		String name = backupFile.getDisplayName();
		String fileType = backupFile.isDir() ? "T" : "F";

		String msg2 = resources.getMessage("BS_GENERAL_MSG", resources.getMessage("UPDATE"), resources.getMessage("PROPERTIES"));

		ProgressLogEvent c = new ProgressLogEvent("upd",
                new StringBuffer().append("[").append(msg2).append("]").toString(),
                fullPath, "", 100);

        eventSink.fireUpdateHeaderLocalEvent(backupFile);
		eventSink.fireLogUploadEvent(c);

		try
		{
			cloudManager.updateHeader(
			    "Current",
			    fullPath, fileType, name, ownerId, cloudInfo);
        	
        	// finish up job
        	ProcessEndEvent endjob = new ProcessEndEvent();
            eventSink.fireSetLocalProcessEvent(endjob);

			// Reached only after the header update and the process-end event have both succeeded.
			ProgressHelper.markDone(backupFile);
        }
        catch (Throwable t)
        {
            String mesg = ExceptionUtil.getStackTrace(t);
            msg2 = new StringBuffer()
                .append("[UpdateHeaderTask.cloud.run] Unknown IOException. Error=")
                .append(mesg).toString();
            eventSink.fireLogErrorEvent(msg2);
		}
	}
}
