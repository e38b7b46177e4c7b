/*
 * Deletes one backup file from cloud storage through cloudManager, rather than by a transport
 * request, and reports it through events and the upload counters. Queue skipping reuses
 * DeleteFileTask's directory-prefix rule. run labels the entry as link, directory, mail or file
 * and fires an upload-progress event. It deletes unless loadClass asks to skip, then fires
 * local-process and delete-local events and records a checksum entry. loadClass and afterDelete
 * are overridable hooks. In this class the first returns false, so the delete runs, and the second
 * does nothing.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.bfs.cloud.CloudInfo;
import com.ixdaria.afc.event.LocalProcessInfo;
import com.ixdaria.afc.event.LogErrorInfo;
import com.ixdaria.afc.event.LogUploadProgressInfo;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.util.QueuedTask;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.alrero.backupcmd.JobState;
import com.alrero.backupcmd.ResourceSource;

public class DeleteLocalTask 
    extends CloudBackupRequestTask
{
    public DeleteLocalTask(RequestGenerator generator, 
					      BackupFileLocal backupFile, 
						  CloudInfo cloudInfo,
						  MAPIExMessageBackupManager mapiMgr,
						  JobState jobState,
						  ResourceSource resourceSource)
    {    
    	super(generator, backupFile, cloudInfo, mapiMgr, jobState, resourceSource);
    }
    
    public final boolean shouldSkip(QueuedTask task)
    {
    	return DeleteFileTask.conflictsWithTask(this, task);
    }
    
    // # Returns true to skip the cloud delete of the given path
    protected boolean loadClass(String symlinkTarget)
    {
    	return false;
    }
    
    /**
     * Called only after cloudManager.delete returns normally, with the same full path that
     * loadClass was given.
     */
    protected void afterDelete(String symlinkTarget)
    {
    	
    }

    public void run()
    {
    	if ( stopped ) {
    		// #  Job is terminated, do not process anymore file
    		return;
    	}
	    
	    try 
	    {	    	
	        String bsPart = bsResource.getMessage("DELETE");
	        boolean isDirectory = backupFile.isDir();
	
	        String filePath = getDisplayPath(backupFile);
	        // The label order matches DeleteFileTask: a real link-type object comes before a
	        // directory, and mail applies only to non-directory entries of an Exchange MAPI set.
	        if (-1 != backupFile.getFileSystemObjectType() && backupFile.isFileSystemObject())
	        {
        		bsPart = bsResource.getMessage("BS_GENERAL_MSG", bsPart, 
						bsResource.getMessage("LINK"));
	        } else if (isDirectory)
	        {
            	bsPart = bsResource.getMessage("BS_GENERAL_MSG", bsPart, 
    					bsResource.getMessage("DIRECTORY"));
	        } else
	        {
				if ( "Microsoft Exchange Mail (MAPI)".equals( backupSet.getType() ) )
				{
					bsPart = bsResource.getMessage("BS_GENERAL_MSG", bsPart, 
							bsResource.getMessage("MAIL"));
				}
				else
				{
					bsPart = bsResource.getMessage("BS_GENERAL_MSG", bsPart, 
							bsResource.getMessage("FILE"));
				}
	        }
		
			LogUploadProgressInfo logEvent = new LogUploadProgressInfo(
			                		"del", 
			                		"[" + bsPart + "]",
			                		filePath, 
			                		"", -1);
	
			eventSink.fireLogUploadEvent(logEvent);
	
			// Even when the delete is skipped, the local-process and delete-local events still
			// fire and the entry is still recorded as a checksum.
			if (!loadClass(backupFile.getFullPath()))
			{
		        cloudManager.delete(backupFile, cloudInfo, ownerId, ""); 
		        afterDelete(backupFile.getFullPath());
			}
    		LocalProcessInfo processInfo = new LocalProcessInfo();
    		eventSink.fireSetLocalProcessEvent(processInfo);
        
    		eventSink.fireDeleteLocalEvent(backupFile);
	    	uploadStats.recordChecksum(backupFile);
        } catch (Throwable e)
        {
	    	Throwable t1 = e;
	        String error = ExceptionUtil.getStackTrace(t1);
	        eventSink.fireLogLocalErrorEvent(error);
	    	eventSink.fireLogErrorEvent(new LogErrorInfo("del", error ));
    	}
	}
}
