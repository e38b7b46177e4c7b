/*
 * Holds what every Lotus backup set shares: a base directory that backed-up source paths are
 * mapped under, a map and list of LotusFile entries, and a lookup of transaction-log result codes
 * to readable text. Subclasses provide the LotusBackupManager; prepareBackupSet calls initManager
 * only while getBackupManager still returns null, so through that path the manager is opened at
 * most once per set. Several helpers delegate straight to the manager and so need it opened first.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.lotus.LotusBackupManager;
import com.ixdaria.afc.lotus.LotusFile;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.obc.core.profile.BackupSet;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class LotusBackupSetBase implements com.ixdaria.obc.core.bset.file.BackupSetHandler, com.ixdaria.obx.core.backup.file.BackupManager
{
	protected static com.ixdaria.obc.core.ObcRes resource = com.ixdaria.obc.core.ProjectInfo.getResources();
	protected String baseDir;
	private static BackupTypeInfo[] errorCodes = {
		new BackupTypeInfo("AFC_LOTUS_ERR_DB_NOT_LOGGED", "Database is not currently logged"),
			new com.alrero.backup.BackupTypeInfo("AFC_LOTUS_TRANSLOG_STYLE_UNKNOWN", "Unknown logging is in effect"),
				new com.alrero.backup.BackupTypeInfo("AFC_LOTUS_TRANSLOG_STYLE_CIRCULAR", "Circular logging is in effect"),
					new com.alrero.backup.BackupTypeInfo("AFC_LOTUS_TRANSLOG_STYLE_ARCHIVE", "Archive logging is in effect"),
						new com.alrero.backup.BackupTypeInfo("AFC_LOTUS_TRANSLOG_STYLE_LINEAR", "Linear logging is in effect"),
							new com.alrero.backup.BackupTypeInfo("AFC_LOTUS_TRANSLOG_STYLE_NOT_LOGGED", "Transactional Logging must be enabled for this function."),
								new com.alrero.backup.BackupTypeInfo("AFC_LOTUS_NO_TRANSLOGS_TO_ARCHIVE", "No transaction log files are waiting to be archived.")
	};
	public java.util.Map<String, LotusFile> fileMap = new HashMap<String, LotusFile>();
	public java.util.ArrayList<LotusFile> fileList = new ArrayList<LotusFile>();

	public LotusBackupSetBase(String baseDir)
	{
		this.baseDir = baseDir;
	}

	public final void init(String path)
	{
		// Ownership is handed to the Notes user only when running as that user; otherwise the path
		// is left as is.
		if (BackupOptions.runAsNotesUser)
		{
			LotusBackupManager manager = getBackupManager();
			manager.chownNotes(path);
		}
	}

	public final String getNotesIniPath()
	{
		LotusBackupManager manager = getBackupManager();
		// Returns null rather than failing when no manager has been opened.
		if (manager != null)
			return manager.getNotesIniPath();
		return null;
	}

	public final String getBaseDir()
	{
		return this.baseDir;
	}

	// Maps a source path below the base directory, replacing drive colons and UNC prefixes
	public final String resolvePath(String sourcePath)
	{
		if (sourcePath == null)
			return null;
		// Worked on Windows with base D:\bk\: C:\notes\data becomes C_\notes\data, gains a leading
		// separator and ends as D:\bk\C_\notes\data, while \\srv\share ends as D:\bk\__\srv\share.
		// The base directory keeps its own colon, and a null or empty base leaves the path rooted
		// at the separator.
		String path = StringUtil.replace(sourcePath, ":", "_");
		if (path.startsWith("\\\\"))
			path = new StringBuffer("__").append(File.separator).append(path.substring(2)).toString();
		path = path.startsWith(File.separator) ? path : new StringBuffer().append(File.separator).append(path).toString();
		if ((this.baseDir != null) && (!"".equals(this.baseDir)))
			path = new StringBuffer().append(StringUtil.removeTrailing(this.baseDir, File.separator)).append(path).toString();
		return path;
	}

	public final String getCurrentPath()
	{
		// A null or empty relative path yields an empty string rather than the bare base
		// directory.
		String relativePath = getRelativePath();
		if ((relativePath != null) && (!"".equals(relativePath)))
			return resolvePath(relativePath);
		return "";
	}

	public abstract String getRelativePath();

	public final String resolvePathOrEmpty(String path)
	{
		if ((path != null) && (!"".equals(path)))
			return resolvePath(path);
		return "";
	}

	public static String getErrorMessage(String code)
	{
		// Linear scan over the fixed code table in order; an unknown code such as
		// AFC_LOTUS_SUCCESS is returned unchanged as its own message, and a null code returns
		// null.
		for (int i = 0; i < errorCodes.length; i++)
		{
			BackupTypeInfo entry = errorCodes[i];
			String key = entry.getKey();
			if (key.equals(code))
				return entry.getLabel();
		}
		return code;
	}

	public abstract void setLogSequence(long logTime);

	public abstract void initBackupSet(BackupSet bset, boolean doBackup) throws LotusBackupException;

	public abstract LotusBackupManager getBackupManager();

	public abstract LotusFile getDataDirFile();

	public final LotusFile[] listFiles(LotusFile dir)
	{
		// This and getDataDir both need getBackupManager to return non-null.
		return getBackupManager().listFiles(dir);
	}

	public final String getDataDir()
	{
		return getBackupManager().getDataDir();
	}

	protected abstract void initManager(BackupSet bset);

	public final java.util.Map<String, LotusFile> getFileMap()
	{
		return this.fileMap;
	}

	public final java.util.ArrayList<LotusFile> getFileList()
	{
		return this.fileList;
	}

	public String getDisplayName()
	{
		return null;
	}

	protected final void prepareBackupSet(BackupSet bset)
	{
		if (bset == null)
			return;
		// A null set is ignored; isLoaded ignores its argument and only checks whether a manager
		// exists.
		if (!isLoaded(bset))
			initManager(bset);
	}

	public void onFile(LotusFile file)
	{
	}

	public abstract void logEvent(String baseDir, long backupTime, BackupSetEvent backupEvent);

	public final void init()
	{
	}

	/** A set is loaded once a manager of its Notes API is open. */
	private boolean isLoaded(BackupSet bset)
	{
		return getBackupManager() != null;
	}
}
