/*
 * Restores one MAPI mail item or folder described by a DownloadFileSet through a
 * MAPIExMessageBackupManager. The constructor works out restorePath once, and every later step
 * uses it. restoreFile skips a message whose mail ID already exists in the target folder, and
 * otherwise restores the contents. postRestoreFile queues a PostRestoreMailTask that carries the
 * same restorePath. restoreDirectory acts only for the start directory: it creates missing folders
 * through createDirectory and reapplies the security descriptor to existing public folders. MAPI
 * errors are wrapped in IOException, except the specific not-found and not-active errors, which
 * are passed on unchanged.
 */
package com.ixdaria.obc.core.rset.file;

import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MAPINodes;
import com.ixdaria.afc.util.StringSplitter;
import com.alrero.backupcmd.LocalServer;
import com.alrero.backupcmd.RestoreException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public final
class RestoreMapiMailTask
	extends com.ixdaria.obc.core.rset.file.RestoreFileSet
{	
	/**
	 * Supplied by the constructor and used for every MAPI lookup, folder creation and restore-path
	 * calculation in this task.
	 */
	private MAPIExMessageBackupManager mapiManager;
	
	/**
	 * Set once in the constructor; mailExists, localExists, createDirectory and postRestoreFile
	 * all work from it.
	 */
	private String restorePath; // The local full path of mail file
		
	protected final void preRestore() throws IOException
	{
		super.preRestore();		
	}
	
	/**
	 * The extension type of the file set is checked first, so store, server and user types never
	 * reach the public-folder test. A public folder is rebuilt from the file's permission string
	 * and then created. Any other folder goes to mapiManager.mkdirs. Database and public-folder
	 * inactivity become IOExceptions with localized messages.
	 */
	protected final void createDirectory(com.ixdaria.afc.bfs.RestoreFile restore_file)
	throws IOException
	{
		try
		{
			if (fileSet.getExtType().equals("PRIVATE_STORE_TYPE") ||
				fileSet.getExtType().equals("PUBLIC_STORE_TYPE") ||
				fileSet.getExtType().equals("SERVER_TYPE") ||
				fileSet.getExtType().equals("USER_TYPE"))
			{
				// store, server and user nodes need no folder
			} else if (mapiManager.isPublicFolder(restore_file.getFullPath(),true))
			{	
				if (MAPIExMessageBackupManager.debug)
					System.out.println("[mkdirs] " + restore_file.getFullPath() +"is public folder");
				
				com.ixdaria.afc.microsoft.MAPINodes.PublicFolderNode publicFolderNode 
				= new com.ixdaria.afc.microsoft.MAPINodes.PublicFolderNode(LocalServer.getLocalServerName(), restore_file.getFullPath(),
									 restore_file.getType(), null, 0L, restore_file.getDisplayName(), 0, null);
				
				if (MAPIExMessageBackupManager.debug)
					System.out.println("[mkdirs] PublicFolderNode. parse"+restore_file.getFilePermission());
				
				// Fills the node from the backed-up permission string; this must happen before
				// createPublicFolder and setPublicFolderSecurityDescriptor, which both receive the
				// node.
				publicFolderNode.parsePropertiesString(restore_file.getFilePermission());
				
								    
				if (MAPIExMessageBackupManager.debug)
					System.out.println("[mkdirs] createPublicFolder ");
				mapiManager.createPublicFolder(publicFolderNode);
				
				if (MAPIExMessageBackupManager.debug)
					System.out.println("[mkdirs] setPublicFolderSecurityDescriptor ");
				
				mapiManager.setPublicFolderSecurityDescriptor(publicFolderNode);
			}
			else
			{				
				String sRestorePath = restorePath;
				
				if (MAPIExMessageBackupManager.debug)
					System.out.println("[mkdirs] sRestorePath " + sRestorePath);
				
				// Ordinary folders are created from the precomputed restorePath, not from
				// restore_file's own path.
				mapiManager.mkdirs(sRestorePath, fileSet.getExtType());	
			}
		}
		catch (com.ixdaria.afc.microsoft.MSExMessageExpt.DatabaseNotActiveExpt dnae)
		{
			throw new IOException("[RestoreMapi.mkdir] " + context.res.getMessage("DATABASE_NOT_ACTIVE", restore_file.getFullPath(), LocalServer.getLocalServerName()));
		}	
		catch (com.ixdaria.afc.microsoft.MSExMessageExpt.PublicFolderNotActiveExpt pfnae)
		{
			throw new IOException("[RestoreMapi.mkdir] " + context.res.getMessage("PUBLIC_FOLDER_NOT_ACTIVE", restore_file.getFullPath(), LocalServer.getLocalServerName()));
		}
		catch (Throwable t)
		{
			// Runtime errors are wrapped as well, with the original kept as the cause, so callers
			// see only IOException here.
			IOException ioe = new IOException("[RestoreMapi.mkdir] Unexpected error");
			ioe.initCause(t);
			throw ioe;
		}
	}
		
	/**
	 * Checks for a message with this file set's mail ID in the folder that holds restorePath. For
	 * example, with separator "\" the path A\B\C is checked in A\B. User-not-found and
	 * server-not-found errors propagate as they are; any other MAPI error becomes an IOException
	 * with the original as its cause.
	 */
	private boolean mailExists()
	throws IOException
	{
		try
		{
			String sPath = restorePath;
			// restorePath must contain File.separator; with none, lastIndexOf gives -1 and
			// substring throws StringIndexOutOfBoundsException.
			sPath = sPath.substring(0,sPath.lastIndexOf(File.separator));
			
			String sMailId = fileSet.getMailID();
								
			return mapiManager.isMessageExist(sPath, sMailId);			
		}
		catch (com.ixdaria.afc.microsoft.MSExMessageExpt mee)
		{			
			// user and server errors are passed on as they are
			if (mee instanceof com.ixdaria.afc.microsoft.MSExMessageExpt.UserNotFoundExpt || mee instanceof com.ixdaria.afc.microsoft.MSExMessageExpt.ServerNotFoundExpt) 
				throw mee;
			else
			{
				IOException ioe =  new IOException("[RestoreMAPI.isFileExist] " + mee.getMessage());
				ioe.initCause(mee);
				throw ioe;
			}
		}
	}
	
	/**
	 * Reports whether the folder at restorePath exists. restore_file is read only for the
	 * public-folder check, which runs when mapiManager.isDAGType() is true and rejects a folder
	 * held on another server before any lookup.
	 */
	protected final boolean localExists(com.ixdaria.afc.bfs.RestoreFile restore_file)
		throws IOException
	{
		try
		{		
			/* a public folder kept on another server is reported as not active */ 
			
			if(mapiManager.isDAGType() && 
				mapiManager.isPublicFolder(restore_file.getFullPath(),true))
			{	
				com.ixdaria.afc.microsoft.MAPINodes.PublicFolderNode publicFolderNode 
				= new com.ixdaria.afc.microsoft.MAPINodes.PublicFolderNode(LocalServer.getLocalServerName(), restore_file.getFullPath(),
									 restore_file.getType(), null, 0L, restore_file.getDisplayName(), 0, null);
				
				publicFolderNode.parsePropertiesString(restore_file.getFilePermission());
				
				// The node is built with the local server name, so this check fails only when
				// parsePropertiesString has set a different server name.
				if (!LocalServer.getLocalServerName().equals(publicFolderNode.getServerName()))
					throw new com.ixdaria.afc.microsoft.MSExMessageExpt.PublicFolderNotActiveExpt(context.res.getMessage(publicFolderNode.getDisplayName()));			
			}
			
			return mapiManager.isFolderExist(restorePath);
		}
		catch (com.ixdaria.afc.microsoft.MSExMessageExpt mee)
		{			
			/* user, server, database and public folder errors are passed on as they are,
			 * any other error is wrapped in an IOException
			 */ 					
			if (mee instanceof com.ixdaria.afc.microsoft.MSExMessageExpt.UserNotFoundExpt 
			    || mee instanceof com.ixdaria.afc.microsoft.MSExMessageExpt.ServerNotFoundExpt
			    || mee instanceof com.ixdaria.afc.microsoft.MSExMessageExpt.DatabaseNotActiveExpt
			    || mee instanceof com.ixdaria.afc.microsoft.MSExMessageExpt.PublicFolderNotActiveExpt)
				throw mee;
			else
			{
				IOException ioe =  new IOException("[RestoreMAPI.isFolderExist] " + mee.getMessage());
				ioe.initCause(mee);
				throw ioe;
			}
		}
	}
	
	/**
	 * When restoring to the original location, the backed-up name goes straight to getRestorePath.
	 * Otherwise the components of its display path that lie deeper than context.basePath are
	 * appended to the chosen location. Example with "\": basePath C\Base has 2 parts, display path
	 * C\Base\Inbox\Msg has 4, and location D\Out gives D\Out\Inbox\Msg.
	 */
	public RestoreMapiMailTask(RestoreContext context, DownloadFileSet task, File localFile, String backupJob, MAPIExMessageBackupManager mapiManager)
	{
		super(context, task, localFile, backupJob);			
		// Must be assigned before the branch below, because resolveDisplayPath and getRestorePath
		// both use mapiManager.
		this.mapiManager = mapiManager;
		
		if(context.getSession().isRestoreToOriginal())
			restorePath = mapiManager.getRestorePath(this.fileSet.getName(),this.fileSet.getExtType()); //get the full restore path 
		else
		{			
			String sExtType =  this.fileSet.getExtType();
			
			String sFileName = this.fileSet.getName();
			
			sFileName = resolveDisplayPath(sFileName);
			
			String[] aHomePath = StringSplitter.split(context.basePath, File.separator);
			
			String[] aBackPath = StringSplitter.split(sFileName, File.separator);
			
			sFileName = context.getLocation().getPath();
			
			// Only the depth of basePath is used to drop the leading components; their names are
			// not compared.
			for (int i = aHomePath.length;i < aBackPath.length;i++)
				sFileName = sFileName + File.separator + aBackPath[i];
			
			restorePath = mapiManager.getRestorePath(sFileName,sExtType); //get the full restore path 
		}
	}
	
	/**
	 * The task name and the local path are both the display form of restorePath, not the raw MAPI
	 * path.
	 */
	public final String getTaskName()
	{
		return getLocalPath();
	}

	public final String getLocalPath()
	{
		return resolveDisplayPath(restorePath);
	}
	
	/**
	 * The parameter shadows the restorePath field: the constructor passes the backed-up name and
	 * getLocalPath passes the field. An empty target path uses MAPINodes.getDisplayPath, without
	 * the subject for exactly "T" and with the mail subject otherwise. A non-empty target path is
	 * returned as it is, and the argument is ignored.
	 */
	private String resolveDisplayPath(String restorePath)
	{
		// determine if we should use the MAPINode name or the subject
		if ("".equals(fileSet.getFileSystemObjectTargetPath()))
		{
			if ("T".equals(restorePath))
			{
				return MAPINodes.getDisplayPath(restorePath, context.getLocation().getPath(), mapiManager);				
			}
			else		
				return MAPINodes.getDisplayPath(restorePath, fileSet.getMailSubject(), context.getLocation().getPath(), mapiManager);
		}
		else		
			return fileSet.getFileSystemObjectTargetPath();
	}
	
	/**
	 * An existing message with the same mail ID is only reported through the log and the status
	 * line; restoreFileContents runs only when none exists.
	 */
	protected final void restoreFile()
		throws RestoreException, InterruptedException, IOException
   	{
		boolean isSameItemExists = mailExists();
		
		if (isSameItemExists)
		{
			String sMainMsg = context.res.getMessage("MAIL_SAME_MAIL_MSG", getLocalPath());
			
			context.listener.logInfo(sMainMsg);
			
			context.listener.updateStatus(sMainMsg, "", -1);	
		}
		else 	
		{		
			restoreFileContents();					
		}
   	}
	
	/**
	 * Does not do the post-restore work itself: it queues a PostRestoreMailTask on
	 * context.downloader, and any failure while building or submitting it becomes an IOException.
	 */
	protected final void postRestoreFile()
		throws IOException
	{
		try
		{				 
			PostRestoreMailTask task = new PostRestoreMailTask(context, this.fileSet, this.backupJobName, this.localFile, mapiManager, restorePath);
			
			context.downloader.submit(task, "[PostRestoreMailTask] " + backupJobName); // submit for execution
		}
		catch (Throwable t)
		{
			IOException ioe = new IOException("[RestoreMail.postRestore] Unexpected error. " + t.getMessage());
			ioe.initCause(t);
			throw ioe;
		}
	}
	
	/**
     * Restore a local directory. Notice that we restore only the files in the start directory.
     */
    protected final void restoreDirectory()
    	throws RestoreException, IOException
    {
    	if (!fileSet.isStartDir())
    	{
    		return;
    	}
    	
    	// Each entry is handled as a folder: missing ones are created, existing public folders
    	// only get their security descriptor set again, and other existing folders are left alone.
    	ArrayList alFiles = fileSet.getDownloadList();
    	
    	for (Iterator i = alFiles.iterator(); i.hasNext(); )
    	{
            com.ixdaria.afc.bfs.RestoreFile rf = (com.ixdaria.afc.bfs.RestoreFile) i.next();

            // Checked before each entry, so a stop request aborts between folders with a
            // RestoreException.
            if (context.isInterrupted())
            {
            	throw new RestoreException(context.res.getMessage("USER_INTERRUPTED"));
            }

            // create the folder when it does not exist yet
            if (!localExists(rf))
            {
            	// The message names getLocalPath(), the task's own restore path, rather than rf's
            	// path.
            	String sMainMsg = context.res.getMessage("RESTORE_MGR_CREATE_DIR", getLocalPath());
            	
    			context.listener.logInfo(sMainMsg);
    			
    			context.listener.updateStatus(sMainMsg, "", -1);  
            	
            	createDirectory(rf);
            }
            else
            {
            	/* special handle for public folder, have to backup/restore the security tab for public folder
				 */ 
            	if(mapiManager.isPublicFolder(rf.getFullPath(),true))
            	{	
            		if (MAPIExMessageBackupManager.debug)
    					System.out.println("[restoreDir] " + rf.getFullPath() +"is public folder");
            		
    				com.ixdaria.afc.microsoft.MAPINodes.PublicFolderNode publicFolderNode 
    				= new com.ixdaria.afc.microsoft.MAPINodes.PublicFolderNode(LocalServer.getLocalServerName(), rf.getFullPath(),
    									 rf.getType(), null, 0L, rf.getDisplayName(), 0, null);
    				
    				if (MAPIExMessageBackupManager.debug)
    					System.out.println("[restoreDir] PublicFolderNode. parse"+rf.getFilePermission());
    				
    				publicFolderNode.parsePropertiesString(rf.getFilePermission());
    				
    								    
    				if (MAPIExMessageBackupManager.debug)
    					System.out.println("[restoreDir] setPublicFolderSecurityDescriptor ");
    				
    				// Unlike createDirectory, an existing public folder is not created again; only
    				// the descriptor parsed from the permission string is applied.
    				mapiManager.setPublicFolderSecurityDescriptor(publicFolderNode);
            	}
            	
            }
       	}
    }
}
