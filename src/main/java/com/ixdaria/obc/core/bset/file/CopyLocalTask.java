/*
 * Reports a local copy of one backup entry as already finished. run labels the entry, fires a
 * log-upload event at 100 percent, then the copy-local and local-process events, and last records
 * it as a checksum entry in the shared upload counters. A failure instead takes the entry back out
 * of those counters and logs the source and target paths.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.bfs.cloud.CloudInfo;
import com.ixdaria.afc.event.LocalProcessInfo;
import com.ixdaria.afc.event.LogUploadProgressInfo;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.alrero.backupcmd.JobState;
import com.alrero.backupcmd.ResourceSource;

public final class CopyLocalTask 
	extends CloudBackupRequestTask
{
    public CopyLocalTask(RequestGenerator generator, 
					      BackupFileLocal backupFile, 
						  CloudInfo cloudInfo,
						  MAPIExMessageBackupManager mapiMgr,
						  JobState jobState,
						  ResourceSource resourceSource)
    {    
    	super(generator, backupFile, cloudInfo, mapiMgr, jobState, resourceSource);
    }

    /**
     * Logs the entry at 100, fires the copy and local-process events, then counts the entry
     * through recordChecksum.
     */
    public final void run()
    {
        String filePath = backupFile.getFilePath();
        String fullPath = backupFile.getFullPath();
        
        try {
	        String backupJob = backupFile.getBackupJob();
			String bsPart = bsResource.getMessage("COPY");
			// The label is the same for every entry type, directories and links included: COPY and
			// FILE joined through BS_GENERAL_MSG, later shown in square brackets.
			bsPart = bsResource.getMessage("BS_GENERAL_MSG", bsPart, 
								bsResource.getMessage("FILE"));
			LogUploadProgressInfo logEvent = new LogUploadProgressInfo(
	                		"cpy", 
	                		"[" + bsPart + "]",
	                		filePath,
	                		fullPath, 100);
			
			eventSink.fireLogUploadEvent(logEvent);
			eventSink.fireCopyLocalEvent(backupFile);
			LocalProcessInfo processInfo = new LocalProcessInfo();
			eventSink.fireSetLocalProcessEvent(processInfo);
			// Counting comes last, so if any earlier event throws, the entry is never recorded as
			// a checksum and the catch lowers its counters instead.
			uploadStats.recordChecksum(backupFile);
        } catch (Throwable t1) 
        {
        	// Any throwable takes the entry back out of the counters and logs the path pair with
        	// its stack trace.
        	uploadStats.recordFile(backupFile, false);
			
			String actionMessage = bsResource.getMessage(getMessageKey(7), 
					filePath + " -> " + fullPath,
					ExceptionUtil.getStackTrace(t1));
			eventSink.fireLogErrorEvent(actionMessage);
        }
    }
}
