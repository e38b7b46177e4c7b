package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.bfs.cloud.CloudOperations;
import com.ixdaria.afc.util.Notifiable;
import com.ixdaria.afc.util.PathUtil;
import com.ixdaria.ani.util.FileInfo;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupUpdateType;
import com.alrero.backup.Sequence;

import java.io.File;

/**
 * Process a newly detected file. This task uploads the file, or if the local file
 * turns out to be the same as the remote file, only the file permission is updated.
 */
public class NewFileTask extends BaseFileTask implements Notifiable
{
	private BackupFileIndex fileIndex = null;
	private WaitLock waitLock = null;

	public NewFileTask(TaskContext context, BackupFileLocal local, CloudOperations cloudOps, Sequence seq, BackupFileIndex fileIndex, WaitLock waitLock)
	{
		super(context, local, cloudOps, null, seq, null);
		this.fileIndex = fileIndex;
		this.waitLock = waitLock;
	}

	public void run()
	{
		String sFullName = localFile.getFullPath();
		String sFilePath = localFile.getFilePath();

		try
		{
			File file = new File(sFilePath);
			if(!PathUtil.isBackupSource(file))
			{
				return;  // just ignore this one as it is not belong to a backup locations
			}

			boolean bIsDir = PathUtil.isDirectory(file);
			
			// At the time, there is a similar file in remote space.
			BackupFile remoteFile = fileIndex.findFile(sFullName);
			boolean bRemoteExists = remoteFile != null;
			if(bRemoteExists)
			{
				boolean bDone = false;

				// if the local file and remote file is the same type (both directory or both file)
				FileInfo localFileInfo = PathUtil.getFileInfo(sFilePath, true);
				boolean bLocalIsDir = PathUtil.isDir(localFileInfo);
				boolean bRemoteIsDir = remoteFile.isDir();
				if(bLocalIsDir && bRemoteIsDir)
				{
					// just need to copy the local file permission to remote file
					updatePermission(remoteFile, localFileInfo);
					bDone = true;
				}
				else
				{
					if(!bRemoteIsDir && !bLocalIsDir)
					{
						// Both remote and local file is not dir
						String sRemoteMetaFileName = remoteFile.getFullPath();
						BackupFile remoteMetaFile = fileIndex.findFile(sRemoteMetaFileName);

						// A matching modification time counts as unchanged, so only the permission
						// is pushed and no content is uploaded.
						if(localFileInfo.getLastModified() == remoteMetaFile.getLongLastModified())
						{
							// this local file isn't changed (i.e the local modification date matches the remote file),
							// so just copy the local file attribute to cloud
							updatePermission(remoteMetaFile, localFileInfo);
							bDone = true;
						}
						else
						{
							BackupFileLocal newFileLocal = context.getCollector().createBackupFile(localFileInfo, sRemoteMetaFileName);
							BackupFile fullBackupFile = null;
							int nNumOfDeltaMade;

							// for type codes 4 and 5, take the number of delta made from the latest file
							if(remoteMetaFile.getTypeCode() != 4 && remoteMetaFile.getTypeCode() != 5)
							{
								nNumOfDeltaMade = remoteMetaFile.getNumOfDeltaMade();
							}
							else
							{
								fullBackupFile = fileIndex.findLatestFile(sRemoteMetaFileName);
								nNumOfDeltaMade = fullBackupFile.getNumOfDeltaMade();
							}
							newFileLocal.setNumOfDeltaMade(nNumOfDeltaMade);

							// set full backup job
							String sFullBackupJob = null;
							if(remoteMetaFile.isIncDeltaFile() || remoteMetaFile.isLink2IncDelta())
							{
								// Reuses the latest file already fetched for type codes 4 and 5,
								// so the index is searched at most once.
								if(fullBackupFile == null)
									fullBackupFile = fileIndex.findLatestFile(sRemoteMetaFileName);
								sFullBackupJob = fullBackupFile.getFullBackupJob();
							}
							else
							{
								sFullBackupJob = remoteMetaFile.getFullBackupJob();
							}
							newFileLocal.setFullBackupJob(sFullBackupJob);

							// copy remote file info
							newFileLocal.setType(remoteMetaFile.getType());
							newFileLocal.setBackupJob(remoteMetaFile.getBackupJob());
							newFileLocal.setDeltaBlockSize(remoteMetaFile.getDeltaBlockSize());
							newFileLocal.setFullBackupFileSize(remoteMetaFile.getFullBackupFileSize());
							newFileLocal.setCrypto(remoteMetaFile.getCrypto());
							newFileLocal.setInBackupJob("Current");

							// Only when the context reports the file as present is it counted,
							// saved and uploaded as MODIFIED here; otherwise bDone stays false and
							// ExistingFileTask handles it below.
							if(context.exists(newFileLocal))
							{
								backupStats.addBytes(localFileInfo.length());
								context.save(newFileLocal);
								newFileLocal.setUploadType(BackupUpdateType.MODIFIED);
								backupStats.addFile(newFileLocal, true);
								UploadFileTask task = new UploadFileTask(context, newFileLocal, context.remoteOps, cloudOps, null, callback, null);
								task.run();
								bDone = true;
							}
						}
					}

					// Reached when one side is a directory and the other a file, or when a changed
					// file was not uploaded above.
					if(!bDone)
					{
						// let the existing file task handle the remote file
						BackupFileLocal newBkFileLocal = new BackupFileLocal(remoteFile);
						ChangedFileTask diffFileTask = new ExistingFileTask(context, newBkFileLocal, cloudOps, callback, fileIndex, null);
						((ExistingFileTask) diffFileTask).setFlag(true);
						diffFileTask.run();
					}
				}

				// When not done, execution falls through to the branches below even though
				// ExistingFileTask has already run.
				if(bDone)
				{
					return;
				}
			}

			if(bIsDir)
			{
				makeRemoteDirs(sFilePath, sFullName);
			}
			else if(bRemoteExists)
			{
				String sFileDir = PathUtil.getParent(sFilePath);
				String sMetaFileDir = PathUtil.getParent(sFullName);
				makeRemoteDirs(sFileDir, sMetaFileDir);
				FileInfo fileInfo = PathUtil.getFileInfo(sFilePath, true);
				BackupFileLocal newFileLocal = context.getCollector().createBackupFile(fileInfo, sFullName);

				newFileLocal.setUploadType(BackupUpdateType.MODIFIED);
				backupStats.addFile(newFileLocal, true);
				newFileLocal.setBackupJob(this.backupJob);
				if(newFileLocal.isIncDeltaFile() || newFileLocal.isLink2IncDelta()) // update the full backup related information
				{
					// get the full backup job which is associated with the remote file
					BackupFile fullBackupFile = fileIndex.findLatestFile(sFullName);
					newFileLocal.setFullBackupJob(fullBackupFile.getFullBackupJob());
				}
				newFileLocal.setInBackupJob("Current");
				UploadFileTask task = new UploadFileTask(context, newFileLocal, null, cloudOps, null, callback, null);
				task.run();
			}
			else  // means remote do not have same name file
			{
				String sFileDir = PathUtil.getParent(sFilePath);
				String sMetaFileDir = PathUtil.getParent(sFullName);
				makeRemoteDirs(sFileDir, sMetaFileDir);
				FileInfo fileInfo = PathUtil.getFileInfo(sFilePath, true);
				BackupFileLocal newFileLocal = context.getCollector().createBackupFile(fileInfo, sFullName);
				if(newFileLocal.isDir())
				{
					newFileLocal.setUploadType(BackupUpdateType.DIRECTORY);
				}
				else
				{
					newFileLocal.setUploadType(BackupUpdateType.NEW_FILE);
				}
				backupStats.addFile(newFileLocal, true);
				
				// The return value is not used here, unlike the modified-file path that uploads
				// only on true.
				context.exists(newFileLocal);
				BaseFileTask task = new BaseFileTask(context, newFileLocal, cloudOps, null, callback, null);
				task.run();
			}

		} // end of try
		catch(Exception ex)
		{
			String sError = messages.getMessage("BS_EXTRA_LOCAL_PROCESS_NEW_FILE_ERROR", sFullName
					, ExceptionUtil.format(ex));
			eventLogger.fireLogLocalErrorEvent(sError);
			eventLogger.fireLogErrorEvent(sError);
		}
	}
	
	/**
	 * Make directory on remote; create all intermediate directories upon demand.
	 * @param sFilePath - local path of the directory
	 * @param sMetaFileDir - metaFileDir 
	 * @throws CloudException
	 */
	private void makeRemoteDirs(String sFilePath, String sMetaFileDir) 
		throws CloudException
	{
		// A null meta path ends the recursion at the top of the tree.
		if(sMetaFileDir == null) 
			return;
		
		try
		{
			BackupFile backupFileInfo = fileIndex.findFile(sMetaFileDir);
			if(backupFileInfo == null)
			{		
				boolean bMetaRoot = false;
				String grandparentTempMetaFileDir = PathUtil.getParent(sMetaFileDir);
				if(grandparentTempMetaFileDir == null)
				{
					bMetaRoot = true;
				}
				
				// At the meta root there is nothing above to create, so it counts as if the parent
				// exists.
				boolean bGrandparent = (bMetaRoot == true? true:false);
				if(!bMetaRoot)
				{
					backupFileInfo = fileIndex.findFile(grandparentTempMetaFileDir);
					if(backupFileInfo != null) 
					{
						bGrandparent = true;
					}
				}
				
				// Recurses first so missing ancestors are created before this directory; local and
				// meta paths move up one level together. For example, with /a present and /a/b/c
				// missing, /a/b is created, then /a/b/c.
				if(!bGrandparent)
				{
					String sParentFileDir = PathUtil.getParent(sFilePath);
					makeRemoteDirs(sParentFileDir, grandparentTempMetaFileDir);
				}
				
				// create directory because of not existing
				String sPathToUse = bMetaRoot?sMetaFileDir:sFilePath;
				FileInfo fileInfo = PathUtil.getFileInfo(sPathToUse, true);
				BackupFileLocal newFileLocal = context.getCollector().createBackupFile(fileInfo, sMetaFileDir);
				newFileLocal.setUploadType(BackupUpdateType.DIRECTORY);
				backupStats.addFile(newFileLocal, true);
				
				BaseFileTask task = new BaseFileTask(context, newFileLocal, cloudOps, null, callback, null);
				task.run();				
			}
		}
		catch(Exception ex)
		{
			String sError = new StringBuffer("[NewFileTask.mkdirs] Failed to mkdirs, sFilePath='")
				.append(sFilePath).append("'  sRemotePath='").append(sMetaFileDir).append("'").toString();
			// Any failure, including one from a nested level, comes back wrapped with both paths.
			throw new CloudException(sError, ex);
		}
	}
	
	private void updatePermission(BackupFile remoteFile, FileInfo localFileInfo)
	{
		// compare file permission
		String sLocalFilePermission = localFileInfo.getFilePermission();
		String sRemoteFilePermission = remoteFile.getFilePermission();
		// Nothing is sent when the permissions already match.
		if(!sLocalFilePermission.equals(sRemoteFilePermission))
		{
			// update permission to cloud
			BackupFileLocal newFileLocal = new BackupFileLocal(remoteFile);
			newFileLocal.setFilePermission(sLocalFilePermission);
			newFileLocal.setUploadType(BackupUpdateType.PERMISSION);
			backupStats.addFile(newFileLocal, true);
			
			PermissionTask task = new PermissionTask(context, newFileLocal, cloudOps, null, callback, null);
			task.run();
		}
	}

	public final void notifyWaiter()
	{
		if(waitLock != null)
		{
			// notify() needs the monitor of waitLock. It wakes at most one waiting thread, and a
			// null lock means there is no waiter.
			synchronized(waitLock)
			{
				waitLock.notify();
			} 
		}
	}
}
