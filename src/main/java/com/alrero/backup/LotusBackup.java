package com.alrero.backup;

import com.ixdaria.afc.event.BackupListener;
import com.ixdaria.afc.event.BackupLogEntry;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.lotus.LotusBackupManager;
import com.ixdaria.afc.lotus.LotusExpt;
import com.ixdaria.afc.lotus.LotusFile;
import com.ixdaria.afc.util.PathCipher;
import com.ixdaria.afc.util.PathUtil;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.obc.core.DebugLogger;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.Filter;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class LotusBackup extends LotusBackupSetBase
{
	/**
	 * Lower-case entries; isNotesFile lower-cases its argument before looking it up here.
	 */
	private static String[] extensions = new String[]{"box", "nsf", "ntf"};
	private static List extensionList = Arrays.asList(extensions);
	private BackupListener eventListener = new LotusBackupListener(this);
	/**
	 * Static, so one flag is shared by every LotusBackup instance. initBackupSet clears it and
	 * LotusBackupListener sets it. Every loop and backup step checks it before doing work.
	 */
	protected static boolean cancelled = false;

	private static BackupTypeInfo[] backupTypes = {new BackupTypeInfo("DATABASE",
			resource.getMessage("BTYPE_LOTUS_NOTES_DB"))};

	/**
	 * Path to the Lotus Notes data directory
	 */
	protected String dataDir = "";

	/**
	 * Path to transaction log directory
	 */
	protected String transactionLogDir = "";

	/**
	 * Resolved path of the transaction log directory
	 */
	protected String transactionLogPath = "";

	/**
	 * Backup time (milliseconds).
	 */
	protected long backupTime;

	/**
	 * Event to track activities occurred in this component
	 */
	protected BackupSetEvent backupEvent;

	protected PathCipher cipher = new PathCipher();

	protected LotusBackupManager backupManager;

	public LotusBackup(BackupSet bset)
	{
		// Defaults to an empty base directory, the current time as backup time and a new event
		// object.
		this("", System.currentTimeMillis(), bset, new BackupSetEvent());
	}

	public LotusBackup(String baseDir, long backupTime, BackupSet bset, BackupSetEvent backupEvent)
	{
		super(baseDir);

		// logEvent resolves transactionLogPath from transactionLogDir, so it must run after any
		// step that sets that field.
		prepareBackupSet(bset);

		logEvent(baseDir, backupTime, backupEvent); // Variables which are different for each Lotus Notes Account

	}

	protected LotusBackupManager openNotesManager(String notInipath)
	{
		// The second argument is the negation of BackupOptions.customDataDir.
		LotusBackupManager ntManager = LotusBackupManager.getNotesManager(notInipath, !BackupOptions.customDataDir);
		dataDir = ntManager.getDataDir();

		resolvePathOrEmpty(dataDir); // Validate the data dir, the result is not used
		transactionLogDir = ntManager.getTransactionLogDir();
		transactionLogPath = resolvePathOrEmpty(transactionLogDir);

		return ntManager;
	}

	public LotusBackupManager getBackupManager()
	{
		return backupManager;
	}

	/**
	 * Applies the given log time to the current path, if there is one.
	 * 
	 * @param logTime : the log time to apply
	 */
	public final void setLogSequence(long logTime)
	{
		// A null or empty current path leaves everything unchanged.
		String dbPath = null;
		if ((dbPath = getCurrentPath()) == null || "".equals(dbPath))
			return;

		File difFile = new File(dbPath);
		PathUtil.applyLogTime(difFile, logTime, false);
	}

	public final void initBackupSet(BackupSet bset, boolean doBackup) throws LotusBackupException
	{
		// Clears a cancel left over from an earlier run, because the flag is static.
		cancelled = false;

		// the listener flags the backup as cancelled when it is stopped, aborted, failed or interrupted
		backupEvent.addListener(eventListener); 
		try
		{
			DebugLogger.trace(getClass().getSimpleName(), "backup", "Lotus Backup Start"); 
			if (doBackup)
			{
				// backup ini file
				String notesIniPath;
				// Labelled so that a failed mkdirs can skip only the notes.ini copy; the data
				// directory backup below still runs.
				backupIni:
				if (!cancelled && (notesIniPath = getNotesIniPath()) != null && !"".equals(notesIniPath))
				{
					String notesIniAbsolutePath = resolvePath(notesIniPath);

					String message = resource.getMessage(localize("BS_LOTUS_NOTES_BACKUP_INI_START"), notesIniAbsolutePath);
					backupEvent.fireLogInfoEvent(message);
					backupEvent.fireLogLocalInfoEvent(message);
					
					 BackupLogEntry info = new BackupLogEntry();
			            info.message = message;
			            info.detail = "";
			            // Every BackupLogEntry in this class is fired with code -1 and an empty
			            // detail.
			            info.code = -1; 
			            backupEvent.fireLogBackupEvent(info);

					// make sure the parent directory of the copied notes.ini exists
					File notesIniAbsoluteFile = new File(notesIniAbsolutePath);
					File notesIniAbsoluteDirFile = notesIniAbsoluteFile.getParentFile();
					boolean dirExist = PathUtil.exists(notesIniAbsoluteDirFile);
					if (!dirExist)
					{
						try
						{
							// BackupOptions.useManagerMkdirs chooses between the Lotus manager and
							// PathUtil for creating directories. The same switch is used in every
							// backup method.
							if (BackupOptions.useManagerMkdirs)
								backupManager.mkdirs(notesIniAbsoluteDirFile.getAbsolutePath());
							else
								PathUtil.mkdirs(notesIniAbsoluteDirFile, true);
						}
						catch (LotusExpt ntExpt)
						{
							message = resource.getMessage(localize("BS_LOTUS_NOTES_BACKUP_DB_UNKNOWN_ERROR"), notesIniAbsoluteDirFile.getAbsolutePath(), ntExpt.getMessage());
							backupEvent.fireLogErrorEvent(message);
							info = new BackupLogEntry();
					         info.message = message;
					         info.detail = "";
					         info.code = -1; 
					         backupEvent.fireLogBackupEvent(info);
					         backupEvent.fireLogLocalErrorEvent(message);

							break backupIni;
						}
					}

					DebugLogger.trace(getClass().getSimpleName(), "backupNotesIni", "backup ini file \"" + notesIniPath + "\""); 
					// The target name is encoded from the resolved path and backupTime, so the
					// same file gives different names in runs with different times.
					String notesIniTemporaryPath = cipher.encode(notesIniAbsolutePath, backupTime);
					// The source is the unresolved notes.ini path; only the target uses the
					// resolved path.
					PathUtil.copy(notesIniPath, notesIniTemporaryPath);

					message = resource.getMessage(localize("BS_LOTUS_NOTES_BACKUP_INI_END"));
					backupEvent.fireLogInfoEvent(message);
					backupEvent.fireLogLocalInfoEvent(message);
					
					 // Reuses the entry created at the start of this block. The error path
					 // replaces it but always breaks out before reaching here.
					 info.message = message;
			            info.detail = "";
			            info.code = -1; 
			            backupEvent.fireLogBackupEvent(info);
					
				}

				int updateSubStep = 1;
				
				String resultMessage = resource.getMessage(localize("BS_LOTUS_NOTES_BACKUP_UPDATED_START"), getBaseDir());
				backupEvent.fireLogInfoEvent(resultMessage);
				BackupLogEntry log = new BackupLogEntry();
	            log.message = resultMessage;
	            log.detail = "";
	            log.code = -1; 
	            backupEvent.fireLogBackupEvent(log);

				backupEvent.fireLogLocalInfoEvent(resultMessage);
				
				LotusFile dataDirFile = getBackupManager().getLotusFileDataDir();
				// include all files in data directory
				backupDir(bset, dataDirFile, doBackup, true);

				resultMessage = resource.getMessage(localize("BS_LOTUS_NOTES_BACKUP_UPDATED_END"));
				backupEvent.fireLogInfoEvent(resultMessage);

			}
			// Runs even when doBackup is false. An IOException skips it, but the finally block
			// still removes the listener.
			postBackup(doBackup);
		}
		catch (IOException ioe)
		{
			throw new LotusBackupException(ioe.getMessage(), ioe);
		}
		finally
		{
			// Removes the listener on every exit so that listeners do not pile up on a
			// BackupSetEvent reused across calls.
			backupEvent.removeListener(eventListener);
		}
	}

	/**
	 * Check integrity of the specified file
	 * 
	 * @param bset : BackupSet instance of this attempt, used to check whether the file is selected
	 * @param lotusFileInfo : LotusFileInfo to be checked on integrity
	 * @return true, if file passed the integrity check
	 */
	private boolean checkIntegrity(BackupSet bset, LotusFile lotusFileInfo)
	{
		// Returns false for a cancelled run, a null entry, a directory or an unselected path. None
		// of these are logged.
		if (cancelled)
			return false;

		if (lotusFileInfo == null || lotusFileInfo.isDir())
			return false;

		if (!bset.isSelected(lotusFileInfo.getVirtualPath()))
			return false;

		String srcPath = lotusFileInfo.getBackupPath();

		try
		{
			// A database entry that is not a note file is reported through the same error path as
			// a failed manager check.
			if (LotusBackupManager.isDatabase(lotusFileInfo) && !lotusFileInfo.isNoteFile()) 
				throw new Exception(lotusFileInfo.getLogicalPath() + " is neither valid database nor database link."); 

			DebugLogger.trace(getClass().getSimpleName(), "checkIntegrity", "check integrity on file \"" + srcPath + "\""); 
			backupManager.checkIntegrity(srcPath);
			return true;

		}
		catch (Exception exp)
		{
			String errCode = exp.getMessage();
			String message = resource.getMessage(localize("BS_LOTUS_NOTES_BACKUP_DB_UNKNOWN_ERROR"), srcPath, getErrorMessage(errCode));
			backupEvent.fireLogErrorEvent(message);
			 BackupLogEntry info = new BackupLogEntry();
	            info.message = message;
	            info.detail = "";
	            info.code = -1; 
	            backupEvent.fireLogBackupEvent(info);
	            backupEvent.fireLogLocalErrorEvent(message);
			
			return false;
		}
	}

	/**
	 * Backup all files under specified directory
	 * 
	 * @param bset : BackupSet instance to be used during the Backup Set backup process.
	 * @param dir : directory to back up, null for the data directory root
	 * @param doBackup : whether databases are backed up
	 * @param doIntegrityCheck : whether databases are checked on integrity before backup
	 */

	private void backupDir(BackupSet bset, LotusFile dir, 
			boolean doBackup, boolean doIntegrityCheck)
	{

		if (cancelled)
			return;

		// A null dir stands for the data directory root: empty relative path and the root virtual
		// path.
		String relDir = (dir == null) ? "" : dir.getRelativeFilePath();

		String virtPath = (dir == null) ? getRootVirtualPath() : dir.getVirtualPath();

		// skip the transaction log directory
		if (relDir != null && new File(dataDir, relDir).equals(new File(transactionLogDir)))
			return;
		
		String pfs = String.valueOf(File.separatorChar);
		String pathWithPrefixSeparator = StringUtil.trimEnd(dataDir, pfs);
	
		// Prefixes relDir with the separator unless it already has one. For example, "mail"
		// becomes "/mail" on '/', while "/mail" is kept unchanged.
		pathWithPrefixSeparator += (relDir.startsWith(pfs) ? relDir : pfs + relDir);		
	
		boolean isFiltered = Filter.isPathCovered(bset.getEffectiveFilterList(), pathWithPrefixSeparator);		
		
		// 0: not included, 1: included
		int isInclude = (bset.isSelected(virtPath) || (bset.isPartial(virtPath) || isFiltered)) ? 1 : 0;

		// if folder is not included then direct return
		if (isInclude == 0)
			return;
		
		// get files under the given directory
		LotusFile[] list = backupManager.listFiles(dir);
		// A null listing is treated as an empty directory.
		if (list == null)
			return;

		for (int index = 0; index < list.length; index++)
		{
			if (cancelled) {
				return;
			}
			try {
				LotusFile copy = list[index];
				if (list[index].isDir())
				{
					// A directory link is copied as a file and is also walked like a normal
					// directory.
					if (list[index].isDirLink())
					{
						backupFile(bset, copy);
					}

					backupDir(bset, list[index], doBackup, doIntegrityCheck);
				}
				else if (LotusBackupManager.isDatabase(list[index]) || list[index].isNoteFile())
				{
					// With doBackup false, only databases are skipped; other files still go
					// through backupFile below.
					if (!doBackup) 
						continue;

					// perform integrity check on database and database links
					if (!doIntegrityCheck || checkIntegrity(bset, list[index])) 
					{
						// to preserve the symbolic links, copy the link file as well
						if (list[index].isDBLink()) 
						{
							backupFile(bset, list[index]);
						}
						
						backupFileEx(bset, list[index]);
					}
				}
				else if (!list[index].isNoteFile() && !list[index].getBackupPath().equals(getNotesIniPath()))
				{
					backupFile(bset, list[index]);
				}

			}
			catch (Exception ex)
			{
				// One failing entry is logged and the loop continues with the next.
				backupEvent.fireLogErrorEvent("[" + getClass().getSimpleName() + ".backupDir] " + "Error=" + ex.getMessage()); 
			}
		}

	}

	/**
	 * Backup a Notes database (or the target of a database link) with the Lotus backup manager.
	 * 
	 * @param bset : BackupSet instance to be used during the Backup Set backup process.
	 * @param file : database file to back up
	 */
	private void backupFileEx(BackupSet bset, LotusFile file)
	{
		// Only selected note files are handled. Non-note databases reach this method but return
		// here.
		if (cancelled || file == null || !file.isNoteFile() || !bset.isSelected(file.getVirtualPath()))
			return;

		// For a database link, the link target is what gets backed up.
		String dbPath = file.isDBLink() ? file.getLinkTargetPath() : file.getBackupPath();
		String destPath = resolvePath(dbPath);

		File parentDir = new File(destPath).getParentFile();
		if (!PathUtil.exists(parentDir))
		{
			try
			{
				if (BackupOptions.useManagerMkdirs)
				{
					backupManager.mkdirs(parentDir.getAbsolutePath());
				}
				else
				{
					PathUtil.mkdirs(parentDir, true);
				}
			}
			catch (Exception e)
			{
				String sMsg = resource.getMessage(localize("BS_LOTUS_NOTES_BACKUP_DB_UNKNOWN_ERROR"), parentDir.getAbsolutePath(), e.getMessage());
				backupEvent.fireLogErrorEvent(sMsg);
				BackupLogEntry info = new BackupLogEntry();
				info.message = sMsg;
				info.detail = "";
				info.code = -1;
				backupEvent.fireLogBackupEvent(info);
				backupEvent.fireLogLocalErrorEvent(sMsg);

				return;
			}
		}

		String tempFilePath = cipher.encode(destPath, backupTime);

		String message = resource.getMessage(localize("BS_LOTUS_NOTES_START_BACKUP_DB"), dbPath);
		backupEvent.fireLogInfoEvent(message);
		BackupLogEntry info = new BackupLogEntry();
		info.message = message;
		info.detail = "";
		info.code = -1;
		backupEvent.fireLogBackupEvent(info);
		backupEvent.fireLogLocalInfoEvent(message);

		DebugLogger.trace(getClass().getSimpleName(), "backupDB", "backup database file \"" + dbPath + "\"");
		String result = backupManager.backupDB(dbPath, tempFilePath, backupTime);

		// The manager reports its outcome as a result string, not an exception.
		if ("AFC_LOTUS_SUCCESS".equals(result))
		{
			message = resource.getMessage(localize("BS_LOTUS_NOTES_BACKUP_DB_SUCCESS"), dbPath, getBaseDir());
			backupEvent.fireLogInfoEvent(message);
			info = new BackupLogEntry();
			info.message = message;
			info.detail = "";
			info.code = -1;
			backupEvent.fireLogBackupEvent(info);
			backupEvent.fireLogLocalInfoEvent(message);
			backupEvent.fireLogServerInfoEvent(message);
		}
		else if ("AFC_LOTUS_ERR_DB_NOT_LOGGED".equals(result))
		{
			message = resource.getMessage(localize("BS_LOTUS_NOTES_BACKUP_DB_NOT_LOGGED"), dbPath, getBaseDir());
			backupEvent.fireLogInfoEvent(message);
			info = new BackupLogEntry();
			info.message = message;
			info.detail = "";
			info.code = -1;
			backupEvent.fireLogBackupEvent(info);
			backupEvent.fireLogLocalInfoEvent(message);
			backupEvent.fireLogServerInfoEvent(message);
		}
		else
		{
			message = resource.getMessage(localize("BS_LOTUS_NOTES_BACKUP_DB_UNKNOWN_ERROR"), dbPath, getErrorMessage(result));
			backupEvent.fireLogErrorEvent(message);
			info = new BackupLogEntry();
			info.message = message;
			info.detail = "";
			info.code = -1;
			backupEvent.fireLogBackupEvent(info);
			backupEvent.fireLogLocalErrorEvent(message);

			// remove the temporary file left by the failed backup
			File vTempFile = new File(tempFilePath);
			if (PathUtil.exists(vTempFile))
				PathUtil.delete(vTempFile);
		}

		// Runs on success and on failure alike, so every attempted database gets DB info and an
		// entry in fileMap.
		onFile(file);
		fileMap.put(dbPath, file);
	}

	/**
	 * Backup file (if not directory), i.e. copy it to Backup Set repository.
	 * 
	 * @param bset : BackupSet instance to be used during the Backup Set backup process.
	 * @param file : file to back up
	 */
	private void backupFile(BackupSet bset, LotusFile file)
	{
		if (cancelled)
			return ;

		// Returns for null and for plain directories; directory links pass through.
		if (file == null || file.isDir() && !file.isDirLink()) {
			return ;
		}

		String virtPath = (file == null) ? getRootVirtualPath() : file.getVirtualPath();
		// A directory link is also accepted when its path is only partially selected.
		if (!bset.isSelected(virtPath) && !(file.isDirLink() && bset.isPartial(virtPath)))
		{
			return ;
		}
		String filePath = file.getBackupPath();
		String tempFilePath, orgFilePath = filePath;

		long lastModifiedTime = 0;

		filePath = resolvePath(filePath);
		lastModifiedTime = file.getLastModified();
		String msg;

		// Make the parent directory
		File vParentDir = new File(filePath).getParentFile();
		if (!PathUtil.exists(vParentDir))
		{
			DebugLogger.debug(getClass().getSimpleName() + ".backupFile", "mkdirs " + vParentDir.getAbsolutePath()); 
			try
			{
				if (BackupOptions.useManagerMkdirs)
				{
					backupManager.mkdirs(vParentDir.getAbsolutePath());
				}
				else
				{
					PathUtil.mkdirs(vParentDir, true);
				}				
			}
			catch (Exception e)
			{
				String sMsg = resource.getMessage(localize("BS_LOTUS_NOTES_BACKUP_DB_UNKNOWN_ERROR"), vParentDir.getAbsolutePath(), e.getMessage());
				backupEvent.fireLogErrorEvent(sMsg);;
				 BackupLogEntry info1 = new BackupLogEntry();
		            info1.message = sMsg;
		            info1.detail = "";
		            info1.code = -1; 
		            backupEvent.fireLogBackupEvent(info1);
		            backupEvent.fireLogLocalErrorEvent(sMsg);
				
				return ;
			}		
		}
		

		tempFilePath = cipher.encode(filePath, backupTime);

		String message;

		// copy database / log / data file 
		DebugLogger.trace(getClass().getSimpleName(), "backupFile", "backup file \"" + orgFilePath + "\""); 
		// Links are copied by their original absolute path. Other files are copied by relative
		// path, and their last-modified time is passed along.
		if (file.isLinkedFile() || file.isLink())
		{
			message = resource.getMessage(localize("BS_LOTUS_NOTES_START_BACKUP_DB"), orgFilePath);
			backupEvent.fireLogInfoEvent(message);
			msg = backupManager.copyFileAbsolute(orgFilePath, tempFilePath);
		}
		else
		{
			message = resource.getMessage(localize("BS_LOTUS_NOTES_START_BACKUP_DB"), file.getLogicalPath());
			backupEvent.fireLogInfoEvent(message);
			msg = backupManager.copyDataFile(file.getRelativeFilePath(), tempFilePath, lastModifiedTime);
		}

		if ("AFC_LOTUS_SUCCESS".equals(msg))
		{
			message = resource.getMessage(localize("BS_LOTUS_NOTES_COPY_FILE_SUCCESS"), orgFilePath, getBaseDir());
			backupEvent.fireLogInfoEvent(message);
			 BackupLogEntry info = new BackupLogEntry();
	         info.message = message;
	         info.detail = "";
	         info.code = -1; 
	         backupEvent.fireLogBackupEvent(info);
			backupEvent.fireLogLocalInfoEvent(message);
			backupEvent.fireLogServerInfoEvent(message);
		}
		else
		{
			message = resource.getMessage(localize("BS_LOTUS_NOTES_COPY_FILE_UNKNOWN_ERROR"), orgFilePath, getBaseDir(), getErrorMessage(msg));
			backupEvent.fireLogErrorEvent(message);
			 BackupLogEntry info = new BackupLogEntry();
	         info.message = message;
	         info.detail = "";
	         info.code = -1; 
	         backupEvent.fireLogBackupEvent(info);
	         backupEvent.fireLogLocalErrorEvent(message);

			// remove the temporary file left by the failed copy
			File vTempFile = new File(tempFilePath);
			
			if (PathUtil.exists(vTempFile))
				PathUtil.delete(vTempFile);
		}

		// Link files are added to fileList whether or not the copy succeeded.
		if (file.isLink()) {
			// keep link files in the file list
			fileList.add(file);
		}
	}

	/**
	 * Hook called after the backup; does nothing here.
	 * 
	 * @param success : the backup flag passed to initBackupSet
	 */
	protected void postBackup(boolean success)
	{
	}

	public static boolean isNotesFile(String fileType)
	{
		// The match ignores case, so "NSF" matches. A null fileType throws NullPointerException.
		return extensionList.contains(fileType.toLowerCase());

	}

	/**
	 * Get transaction log dir
	 * 
	 * @return dir path
	 */
	public final String getRelativePath()
	{
		return backupManager.getTransactionLogDir();
	}


	/**
	 * check if the given backup set uses the same notes.ini path as this one
	 */
	public final boolean isSameNotesIni(BackupSet old)
	{
		// Returns false when old is null or has no notes.ini path.
		if (old != null)
		{
			String oldpath = getNotesIniPath(old);
			if (oldpath != null)
				return oldpath.equals(getNotesIniPath());
			
		}
		
		return false;
		
	}

	public static BackupTypeInfo[] getBackupTypes()
	{
		return backupTypes;
	}

	public final Collection<String> getBackupPaths(String itemName)
	{
		// Always returns null.
		return null;

	}

	public final String getDisplayName()
	{
		return backupManager.getLogTime();
	}

	public final void onFile(LotusFile file)
	{
		// Only note files get DB info; for links it is read from the link target.
		if (file.isNoteFile())
		{
			// get the dbInfo
			String filePath = (file.isDBLink() ? file.getLinkTargetPath() : file.getBackupPath());

			file.setDBInfo(backupManager.getDBInfo(filePath));
		}
	}

	protected String getRootVirtualPath()
	{
		return LotusFile.VIRTUAL_ROOT;
	}

	protected String getNotesIniPath(BackupSet bset)
	{
		return bset.getLotusNotesNotesIniPath();
	}

	public String localize(String resourceId)
	{
		// Returns the resource key unchanged; subclasses may override it to map keys.
		return resourceId;
	}

	public LotusFile getDataDirFile()
	{
		return getBackupManager().getLotusFileDataDir();
	}

	protected void initManager(BackupSet bset)
	{
		backupManager = openNotesManager(bset.getLotusNotesNotesIniPath());
	}

	public final void logEvent(String baseDir, long backupTime, BackupSetEvent backupEvent) {
		this.baseDir = baseDir;
		this.backupTime = backupTime;
		this.backupEvent = backupEvent;
		// The result is discarded, as in openNotesManager.
		resolvePathOrEmpty(dataDir);
		transactionLogPath = resolvePathOrEmpty(transactionLogDir);
		
	}

}
