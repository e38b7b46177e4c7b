/*
 * Sends a delete request for one backup file's full path over a transport built from the
 * generator's third cached class. It also lets a queue drop tasks whose path a directory delete
 * already covers. shouldSkip and conflictsWithTask both rest on isParentDirOf. run sorts the entry
 * into link-type object, directory, Exchange mail or plain file, and that choice fixes both the
 * log labels and the message status. It then builds the request, submits it, fires log events,
 * sends the block and records a checksum entry. Failures are reported under the status plus one.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.LocalProcessInfo;
import com.ixdaria.afc.event.LogUploadInfo;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MAPINodes;
import com.ixdaria.afc.util.QueuedTask;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.alrero.backupcmd.BackupFileRequest;
import com.alrero.backupcmd.EmptyHolder;
import com.alrero.backupcmd.JobState;
import com.alrero.backupcmd.RequestParams;

public final class DeleteFileTask 
    extends AbstractBackupRequestTask
{
    public DeleteFileTask(RequestGenerator generator,
					      BackupFileLocal backupFile,
					      JobState jobState,
						  BackupSetFile bset,
						  MAPIExMessageBackupManager mapiMgr)
			throws FileExpt
    {    
    	super(generator, 
    		backupFile, 
			createTransport( generator, generator.getThirdCachedClass()),
			jobState,
			null,
			mapiMgr,
			null);
    }

    /**
     * A queue may drop the given task when this task deletes a directory that already covers its
     * path.
     */
    public final boolean shouldSkip(QueuedTask task)
    {
    	return isParentDirOf(this, task);
    }
    
    /**
     * Only a directory in task1 can cover anything, so a non-directory always yields false. Delete
     * tasks are compared by full path and move tasks by file path, each as a plain string prefix
     * of task1's full path. With task1 on directory /data/a, a delete of /data/a/x.txt gives true.
     * Any other task type gives false.
     */
    private static boolean isParentDirOf(AbstractBackupRequestTask task1, QueuedTask task2)
    {
		BackupFileLocal file1 = task1.getBackupFile();
		
		if( task2 instanceof DeleteFileTask || task2 instanceof DeleteLocalTask ) {
			
			String file1Path = file1.getFullPath();
			BackupFileLocal file2 = ((AbstractBackupRequestTask)task2).backupFile;
			String file2Path = file2.getFullPath();
			
			if ( file1.isDir() && file2Path.startsWith( file1Path) ) {
				return true;
			}
			return false;
		
		}  else if ( task2 instanceof MoveFileTask || task2 instanceof LocalMoveTask ){
			String file1FullPath = file1.getFullPath();
			String file2FilePath = ((AbstractBackupRequestTask)task2).getBackupFile().getFilePath();
			
			if ( file1.isDir() && file2FilePath.startsWith( file1FullPath )) 
			{
				return true;
			} 
		}
		return false;
    }
    
    
    public final void run()
    {
    	if ( stopped ) {
    		// #  Job is terminated, do not process anymore file
    		return;
    	}
    	
    	String displayFilePath = backupFile.getFullPath();
    	// The permission slot of the delete request carries "T" for a directory and "F" otherwise.
    	String cPermission = backupFile.isDir() ? "T" : "F";
		String backupJob = backupFile.getBackupJob();
    	eventSink.fireSetCurrentFilenameEvent(displayFilePath);

    	new EmptyHolder();
    	
        // messageStatus picks the log key, and plus one the error key: 4 for a plain file, 12 for
        // a directory, 22 for a link-type object, 28 for Exchange mail.
        int messageStatus = 4;
        String bsPart = bsResource.getMessage("DELETE");
        String displayFullPath = backupFile.getFullPath();
        String actionPart;
        String processKey;
        // A type of -1 means no special object, so the link branch needs both a real type and
        // isFileSystemObject.
        if (-1 != backupFile.getFileSystemObjectType() &&
        	 backupFile.isFileSystemObject())
        {
        	messageStatus = 22;
        	actionPart = bsResource.getMessage("BS_GENERAL_MSG", bsPart, 
					bsResource.getMessage("LINK"));
        	String specialTypePart = getMessageKey(backupFile.getFileSystemObjectType());
        	// For links the process text already carries the object type in brackets. The other
        	// branches leave a message key to be resolved in the try block.
        	processKey = bsResource.getMessage("BS_GENERAL_MSG", bsResource.getMessage(getMessageKey(22)), "[" + specialTypePart + "]");
	    } 
        else
        {
        	if(backupFile.isDir())
        	{
        		messageStatus = 12;
        		actionPart = bsResource.getMessage("BS_GENERAL_MSG", bsPart, 
    					bsResource.getMessage("DIRECTORY"));
        	}
        	else if ( "Microsoft Exchange Mail (MAPI)".equals( backupSet.getType() ) )
        	{
        		messageStatus = 28;
        		actionPart = bsResource.getMessage("BS_GENERAL_MSG", bsPart, 
        				bsResource.getMessage("MAIL"));
        		// Only the shown path is replaced, by a mail display path built from the subject.
        		// displayFilePath, used in the request and the error text, stays the raw full
        		// path.
        		displayFullPath = MAPINodes.getDisplayPath( displayFullPath, backupFile.getExMailSubject(), backupSet.getExchangeSettings(), mapiBackupManager );
        	}
        	else
        	{
        		actionPart = bsResource.getMessage("BS_GENERAL_MSG", bsPart, 
        				bsResource.getMessage("FILE"));
        	}
        	processKey = getMessageKey(messageStatus);
        }
        
        try {
	    	String logActionMessage = bsResource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", bsResource.getMessage(processKey));
	    	String actionMessage = bsResource.getMessage("BS_GENERAL_MSG", logActionMessage, displayFullPath);
  
	    	new RequestParams("info", 
	        		actionMessage,
	        		"del",
	        		false);
	        
	        String logActionMsg = "del";
	        
			LogUploadInfo logEvent = new LogUploadInfo(
	        		logActionMsg, 
	        		"[" + actionPart + "]",
	        		displayFullPath,
	        		"");
			
	        // The last-modified string must parse as a long. A NumberFormatException here falls to
	        // the Throwable catch, so the file is reported as failed before anything is submitted.
	        long localLastModified = Long.parseLong( backupFile.getLastModified() );
	        
	        BackupFileRequest batchItem = new BackupFileRequest(
	        		displayFilePath,
	        		ownerId,
	        		localLastModified,
	        		"400",
	        		cPermission,
					backupJob,
	        		uploadStats.getTotalCount(),
	        		uploadStats.getFileCount(),
	        		uploadStats.getTotalBytes(false),
	        		uploadStats.getTotalSize()
	        		);
				
			new LocalProcessInfo();
			backupFile.isDir();
			
			// The log events, block send and checksum record all come after submit, so none of
			// them happen when submit throws.
			transport.submit( batchItem );
			eventSink.fireLogInfoEvent(actionMessage);
	    	eventSink.fireLogUploadEvent(logEvent);
            sendBackupBlock();   	
        	
        	uploadStats.recordChecksum(backupFile);
        } catch (CancelExpt e1)
        {
        	// Cancellation ends the task quietly, with no counter or log change.
        	return;
        } catch (QuotaExceededExpt e)
        {
        	eventSink.fireQuotaExceededEvent(e.getMessage());
        } catch (QuotaFullExpt e)
        {
        	eventSink.fireQuotaExceededEvent(e.getMessage());
        } catch (QuotaLimitExpt e)
        {
        	eventSink.fireQuotaExceededEvent(e.getMessage());
        } catch (Throwable t1)
        {
        	uploadStats.recordFile(backupFile, false);
        	
        	String errStackTrack = ExceptionUtil.getStackTrace(t1);
        	// The error key is one past the status. A failed directory delete (12) uses key 13,
        	// and a failed plain file (4) uses key 5.
        	String actionMessage = bsResource.getMessage(getMessageKey(messageStatus+1), displayFilePath, errStackTrack);
  
        	eventSink.fireLogErrorEvent(actionMessage);
        }
    }
    
    /**
     * Checks whether the path of the second task lies under the directory of the first task.
     * 
     * @param del1 the task whose directory may contain the path of del2
     * @param del2 a delete or move task
     * @return <code>true</code> if the path of del2 starts with the path of the directory of del1; otherwise <code>false</code>.
     */
    static boolean conflictsWithTask(AbstractBackupRequestTask del1, QueuedTask del2)
    {
    	return isParentDirOf(del1, del2);
    }
}
