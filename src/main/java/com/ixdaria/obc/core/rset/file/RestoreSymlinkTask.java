/*
 * Restores one symbolic link from a DownloadFileSet entry at linkFile as a queued task. run first
 * inspects any existing entry at that path. An entry of a different object type is logged as an
 * error and left alone. A link with the identical target is kept. Any other entry is renamed by
 * job, or deleted once parentTask.confirmRestore agrees. Then either the kept link's time is
 * updated or a new link is created with NameDecoder.createLink. isSameAs lets the queue match
 * tasks for the same link file.
 */
package com.ixdaria.obc.core.rset.file;

import com.ixdaria.afc.util.NameDecoder;
import com.ixdaria.afc.util.PermissionSupport;
import com.ixdaria.afc.util.QueueTask;
import com.ixdaria.afc.util.TaskEntry;
import com.alrero.backupcmd.AppConfig;
import com.alrero.backupcmd.RestoreException;

import java.io.File;

public final
class RestoreSymlinkTask
	implements QueueTask, RestoreTask
{
	/**
	 * Read once from the system property in the static block; it turns on console tracing in run.
	 */
	private static boolean debugEnabled;
	
    private byte linkType;
    private String linkTarget;
    private String absoluteTarget;
    private File linkFile;
    private DownloadFileSet fileSetEntry;
    /**
     * A non-empty value, when PermissionSupport.enabled is set, makes run only update the
     * modification time of a link that already matches.
     */
    private String permission;
	private RestoreFileSet parentTask;
	
	private RestoreContext restoreContext;
    
    static
    {
    	debugEnabled = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.core.rset.RestoreSymlinkOnFilesystemTask.debug"));
    }
    
    public RestoreSymlinkTask(RestoreContext context, File localFile, DownloadFileSet fileSetEntry, RestoreFileSet parentTask)
    {
		// Passed to NameDecoder.createLink and compared with the link type of an existing entry in
		// run.
		this.linkType = fileSetEntry.linkType;
		this.linkFile = localFile;
		this.linkTarget = fileSetEntry.getFileSystemObjectTargetPath();
		this.parentTask = parentTask;
		
		String targetPath = fileSetEntry.getFileSystemObjectTargetPath();
		// Example: a link at /a/b/ln with target ../c gets the absolute form /a/b/../c, because
		// getAbsolutePath does not normalise "..". linkTarget keeps the stored form.
		if (NameDecoder.isRelativePath(targetPath))
		{
			this.linkTarget = targetPath;
			
			// resolve the target against the folder of the link
			this.absoluteTarget = new File(localFile.getParentFile(), targetPath).getAbsolutePath();
		}
		else
		{
			this.linkTarget = targetPath;
			this.absoluteTarget = targetPath;
		}
		
		this.restoreContext = context;
		this.fileSetEntry = fileSetEntry;
		
		permission = fileSetEntry.getFilePermission();
    }
	
	/**
	 * Matches only a RestoreSymlinkTask for an equal linkFile. Job names are compared lexically,
	 * and false is returned when this task's job sorts before the other's, so only an equal or
	 * later job counts as the same.
	 */
	public final boolean isSameAs(com.ixdaria.afc.util.QueuedTask other)
	{
		if(!(other instanceof RestoreSymlinkTask))
			return false;
			
		RestoreSymlinkTask sym = (RestoreSymlinkTask)other;
		
		// check file name
		if(!this.linkFile.equals(sym.linkFile))
			return false;
	
		// check backup job name, new backup job is in front of the old one
		if(this.fileSetEntry.getBackupJob().compareTo(sym.fileSetEntry.getBackupJob()) < 0 )
			return false;		
		
		return true;
	}
	
	/**
	 * Return the destination path used by local destination
	 */
	public final String getTargetPath()
	{
		return linkFile.getAbsolutePath();
	}
	
	public final void onComplete()
	{
	}

	public final void run()
	{
		// Becomes true only when an existing link points to exactly the stored target string; it
		// then means the link is kept rather than created.
		boolean shouldLink = false;
	  
		// check if the path refers to an existing local file
		if (NameDecoder.exists(linkFile))
		{
			String path = linkFile.getAbsolutePath();
			
			com.ixdaria.ani.util.LinkInfo ln = NameDecoder.getLinkInfo(path, false);
			// A null LinkInfo is treated as object type 1 and compared with the stored type; a
			// mismatch logs an error and returns without touching the entry.
			byte fileSystemObjectType = ln != null ? ln.getLinkType() : (byte) 1;
			if(fileSystemObjectType != fileSetEntry.getFileSystemObjectType())
			{

				String sMainMsg = restoreContext.res.getMessage("FILE_EXIST_WITH_DIFF_TYPE", path);
				
				restoreContext.listener.logError(sMainMsg);    // notice log error
					
				restoreContext.listener.updateStatus(sMainMsg,path,-1);
				return;
			}
			
			if (null != ln && (null != ln.FileSystemObjectTargetPath()))
			{
				String targetPath = ln.FileSystemObjectTargetPath();
				
				if (null != targetPath)
				{
					// The existing link's target and the stored target are compared as plain
					// strings, so a relative form and an absolute form of the same place count as
					// different.
					String linkTargetPath = fileSetEntry.getFileSystemObjectTargetPath();
					if (!NameDecoder.isRelativePath(linkTargetPath))
					{
					}
			
					// are the targets equal?
					shouldLink = targetPath.equals(linkTargetPath);			
				} 
			}			

			if (!shouldLink) 
			{
				// the link is not reusable, try to delete it
				try
				{	
					// With rename-existing on, linkFile is replaced by the result of
					// appendByJob2File, and the link is then created at that path. Otherwise a
					// refusal or a RestoreException from confirmRestore ends the task without
					// creating anything.
					if(restoreContext.isRenameExisting())
					{
						linkFile = fileSetEntry.appendByJob2File(linkFile);
					}
					else if(!parentTask.confirmRestore(linkFile.getAbsolutePath()))
					{		
						return;
					}
					else
						linkFile.delete();
				}
				catch (RestoreException re)
				{
					return;
				}
			}
		}
	
		// For a matching link with permission support and a non-empty permission, only the
		// backed-up modification time is set; otherwise a same-file message is reported.
		if (shouldLink && NameDecoder.exists(linkFile))
		{	
			if(PermissionSupport.enabled && permission != null && !"".equals(permission))
			{
				long lLocalLastModDate = fileSetEntry.getLastModified().getTime();
					
				NameDecoder.setLastModified(linkFile,lLocalLastModDate);
					
				return;
			}
			
			String sMainMsg = restoreContext.res.getMessage("ONLINE_RESTORE_CMD_SAME_FILE_MSG", linkFile.getAbsolutePath());
			restoreContext.listener.logInfo(sMainMsg);
				
			restoreContext.listener.updateStatus(sMainMsg, "", -1);
	 		    	
	 		restoreContext.listener.updateProgress(new Long(-1L), new Long(-1L), new Long(-1L));	
		}
		else
		{
			String sMainMsg = restoreContext.res.getMessage("RESTORE_MGR_CREATE_LINK", linkFile.getAbsolutePath());
	
			restoreContext.listener.logInfo(sMainMsg);
				
			sMainMsg = restoreContext.res.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", sMainMsg);
			restoreContext.listener.updateStatus(sMainMsg, linkFile.getAbsolutePath(), 0);
			
			// create the link
			File tempfile = linkFile;
			String localPath = linkFile.getAbsolutePath();
			try
			{
				linkFile.getParentFile();
				
				// An entry still present here must already be a link of linkType whose canonical
				// path equals linkTarget; otherwise the RuntimeException is caught below and
				// logged.
				if (linkFile.exists())
				{
			
					com.ixdaria.ani.util.LinkInfo ln = NameDecoder.getLinkInfo(localPath, false);
						
					// be sure the filesystem is a link
					if (ln.getLinkType() != linkType ||
						!linkTarget.equals(ln.getCanonicalPath()))
					{
						throw new RuntimeException(restoreContext.res.getMessage("RESTORE_SYMLINKPATH_ERROR",localPath,linkTarget));
					}
			
					if (debugEnabled)
					{
						String threadMsg = "#" + Thread.currentThread().getId() + ":" + Thread.currentThread().getName();
						System.out.println("\n" + threadMsg + " [RestoreSymlinkOnFilesystemTask.run] SKIP link: " + localPath + " --> " + linkTarget + " is already existing an identical entry on filesystem");
					}				
				}
			
				if (debugEnabled)
				{
					String threadMsg = "#" + Thread.currentThread().getId() + ":" + Thread.currentThread().getName();
					System.out.println("\n" + threadMsg + " [RestoreSymlinkOnFilesystemTask.run] create link: " + localPath + " --> " + linkTarget);
				}
		
				NameDecoder.createLink(linkType, tempfile.getAbsolutePath(), linkTarget);
			
				// The stored modification time is applied to the new link only when either
				// AppConfig link-time flag is set.
				if (AppConfig.linkTimeOnCreate || AppConfig.linkTimeOnRestore)
				{	
					long lLocalLastModDate = fileSetEntry.getLastModified().getTime();
						
					NameDecoder.setLastModified(linkFile,lLocalLastModDate);
				}
		
				restoreContext.listener.updateProgress(new Long(-1L), new Long(-1L), new Long(-1L));	
			}
			catch (Exception t)
			{
				// Any Exception from checking or creating the link is logged as an error with the
				// path and target, and the task then ends normally without rethrowing.
				String stackTrace = "[RestoreSymlinkOnFilesystemTask.run] Path=" + localPath + " target:" + linkTarget + " Throwable= " + t.getMessage();
					
					
				if (debugEnabled)
				{
					String threadMsg = "#" + Thread.currentThread().getId() + ":" + Thread.currentThread().getName();
					System.out.println("\n" + threadMsg + " [RestoreSymlinkOnFilesystemTask.run] create link failure: " + localPath + " --> " + linkTarget + "\n--failure caues-->" + stackTrace);
				}

				restoreContext.listener.logError(stackTrace);
			}
		}
	}
}
