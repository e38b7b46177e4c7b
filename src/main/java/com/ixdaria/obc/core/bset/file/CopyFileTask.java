/*
 * Sends a copy request for one backup file, from its file path to its full path, over a transport
 * built from the generator's fourth cached class. run does nothing once the job is stopped.
 * Otherwise it builds the request with the current upload counters, submits it, fires an info and
 * an upload log event, sends the backup block and records the file as a checksum entry.
 * Cancellation is swallowed and the three quota exceptions become quota-exceeded events. Any other
 * Throwable records the file with a false upload flag and logs the stack trace.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.LocalProcessInfo;
import com.ixdaria.afc.event.LogUploadInfo;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.alrero.backupcmd.BackupFileRequest;
import com.alrero.backupcmd.EmptyHolder;
import com.alrero.backupcmd.JobState;
import com.alrero.backupcmd.RequestParams;

public final class CopyFileTask
	extends AbstractBackupRequestTask
{
    /**
     * The transport comes from the fourth cached class, while DeleteFileTask builds its transport
     * from the third.
     */
    public CopyFileTask(RequestGenerator generator,
					    BackupFileLocal backupFile,
					    JobState jobState,
						BackupSetFile bset,
						MAPIExMessageBackupManager mapiMgr)
			throws FileExpt 
	{   
        	super(generator, 
        		backupFile, 
				createTransport( generator, generator.getFourthCachedClass() ),
				jobState,
				null,
				mapiMgr,
				null);
    }

    public final void run()
    {
    	if ( stopped ) {
    		// #  Job is terminated, do not process anymore file
    		return;
    	}

        String displayFilePath = backupFile.getFilePath();
        String displayFullPath = backupFile.getFullPath();
        String cPermission = backupFile.getFilePermission();
        String extType = backupFile.getExtType();
		String backupJob = backupFile.getBackupJob();
		// Every copy request is sent against the "Current" version label.
		String _version = "Current";

        String logActionMessage = bsResource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", bsResource.getMessage(getMessageKey(6)));
        
        try
        {
        	// The four counters are read here, before submit, so the request carries the totals as
        	// they stood before this file is recorded.
        	BackupFileRequest batchItem = new BackupFileRequest(
        			ownerId,
        			backupJob,
        			displayFilePath,
        			_version,
        			displayFullPath,
	        		cPermission,
	        		extType,
	        		"400",
	        		uploadStats.getTotalCount(),
	        		uploadStats.getFileCount(),
	        		uploadStats.getTotalBytes(false),
	        		uploadStats.getTotalSize()
        			);
			
        	String actionMessage = bsResource.getMessage("BS_GENERAL_MSG", logActionMessage, 
        			displayFilePath + " -> " + displayFullPath);
        	new EmptyHolder();
        	new RequestParams("info", actionMessage, "cpy", false);
			
			String bsPart = bsResource.getMessage("COPY");
			bsPart = bsResource.getMessage("BS_GENERAL_MSG", bsPart, bsResource.getMessage("FILE"));
			LogUploadInfo logEvent = new LogUploadInfo(
	                		"cpy", 
	                		"[" + bsPart + "]",
	                		displayFilePath,
	                		displayFullPath);
			new LocalProcessInfo();
			// Submit comes first, so the log events, the block send and the checksum record happen
			// only when it returns without throwing. A failure in any of these steps skips the
			// rest and lands in the catches below.
			transport.submit( batchItem );
        	eventSink.fireLogInfoEvent(actionMessage);
        	eventSink.fireLogUploadEvent(logEvent);
            sendBackupBlock();
            uploadStats.recordChecksum(backupFile);
        } catch (CancelExpt e)
        {
        	// # Not interested job terminate action, do nth
        } catch (QuotaExceededExpt e)
        {
        	eventSink.fireQuotaExceededEvent(e.getMessage());
        } catch (QuotaFullExpt e)
        {
        	eventSink.fireQuotaExceededEvent(e.getMessage());
        } catch (QuotaLimitExpt e)
        {
        	eventSink.fireQuotaExceededEvent(e.getMessage());
        } catch (Throwable e)
        {
        	// Any failure other than cancel or quota passes the file to recordFile with a false
        	// flag. It is then reported under message key 7 with both paths and the stack trace.
        	uploadStats.recordFile(backupFile, false);
        	String actionMessage = bsResource.getMessage(getMessageKey(7), 
        			displayFilePath + " -> " + displayFullPath,
        			ExceptionUtil.getStackTrace(e));
        	eventSink.fireLogErrorEvent(actionMessage);
        }
    }
}
