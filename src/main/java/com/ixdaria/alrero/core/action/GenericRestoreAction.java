/*
 * A restore job built around a RestoreContext that the caller fills with the restore set and
 * location before run. run checks the licence, then calls the filterFiles hook, then
 * restoreDatabases, which runs the program's restore command. Subclasses can override the hooks.
 * The protected helpers walk a job list through a handler or build download sets that place files
 * under the location's path.
 */
package com.ixdaria.alrero.core.action;

import com.alrero.backupcmd.RestoreFilesCmd;
import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.util.Job;
import com.ixdaria.afc.util.RegistryReader;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.ExceptionUtil;
import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.afc.db.bdb.BlockDB;
import com.ixdaria.obc.core.bset.file.CloudFileIndex;
import com.ixdaria.obc.core.rset.file.DownloadFileSet;
import com.ixdaria.obc.core.rset.file.RestoreContext;
import com.ixdaria.obc.core.rset.file.RestoreFileSet;
import com.ixdaria.obc.core.rset.file.RestoreSession;
import com.ixdaria.obcs.AppSettings;
import com.ixdaria.obcs.OsEnvironment;
import com.ixdaria.obx.core.profile.BackupProfile;
import com.ixdaria.obx.core.profile.JvProfile;
import com.ixdaria.obx.core.restore.RestoreJobListUtil;
import com.ixdaria.obx.core.restore.file.RestoreFileHandler;
import com.ixdaria.obx.ui.AdvancedConfirmController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A restore job of a profile: its restore run (the restore set and location the caller puts
 * into the restore context) and the client's settings. run checks the licence as the program's
 * restore command does, lets the action drop files it must not restore (filterFiles) and restores
 * the job list (restoreDatabases): here through the program's restore command, which does the
 * work of the set's type.
 */
public class GenericRestoreAction implements Job
{
	/**
	 * Created empty with the action; callers have to fill in the restore set, location and base
	 * path before run or the download helpers are used.
	 */
	protected final RestoreContext restoreContext = new RestoreContext();
	protected final AppSettings settings;

	/** The host's COM initialisation (the Windows helper; none on other systems). */
	protected final RegistryReader comHelper = ProjectInfo.getWindowsUtil();

	public GenericRestoreAction(UserProfile p, String extOsType, OsEnvironment env, JvProfile jvProfile, BackupProfile bProfile, AppSettings config, boolean enableConfirm, AdvancedConfirmController.OPTION defConfirmOpt, AdvancedConfirmController.OPTION defAfterAppActOpt, AdvancedConfirmController.OPTION defIfSysOverwriteOpt) throws Exception
	{
		this.settings = config;
	}

	public void run()
	{
		// The licence check uses its own command instance and sits outside the try, so an
		// exception from it propagates. A failed check returns without any notice.
		if (!new RestoreFilesCmd(restoreContext.getContext(), restoreContext).checkLicense())
		{
			return;
		}
		try
		{
			// Filtering happens before the restore, so subclasses can remove entries from what the
			// command will restore.
			filterFiles();
			restoreDatabases(new RestoreJobListUtil(restoreContext.restoreSet));
		}
		catch (Exception e)
		{
			// Failures are not rethrown; they reach the user only as formatted text through the
			// context's notifier.
			restoreContext.notifier.error(ExceptionUtil.format(e));
		}
	}

	/** Drops the selected files the action must not restore (none here). */
	protected void filterFiles()
	{
	}

	protected void restoreDatabases(RestoreJobListUtil jobListUtil) throws Exception
	{
		new RestoreFilesCmd(restoreContext.getContext(), restoreContext).run();
	}

	/** The selected files as restore files. */
	protected List<RestoreFile> listRestoreFiles(ArrayList files)
	{
		return files;
	}

	/** Restores each entry the job list's query gives, through the handler. */
	protected void restoreJobList(RestoreJobListUtil jobListUtil, RestoreFileHandler handler) throws Exception
	{
		// Cancellation is checked before each entry, so an entry that has started finishes first.
		while (jobListUtil.hasNext() && !restoreContext.isCancelled())
		{
			restoreFile(handler, jobListUtil.next());
		}
	}

	protected void restoreFile(RestoreFileHandler handler, BackupFile file) throws Exception
	{
		handler.restore(file);
	}

	/** The download of a backed-up file to where the location puts it (under its path, as the restore command does). */
	protected RestoreFileSet createDownloadFileSet(BackupFile backupFile, boolean versionControl)
	{
		// The target file is the backup path resolved against the context's base path and the
		// location's path.
		File file = RestoreFileSet.resolveRestoreFile(backupFile.getFullPath(), restoreContext.basePath, restoreContext.getRestoreLocation().getPath());
		// The set is downloaded from the index's storage and kept under the file's display name,
		// with no index or temporary databases.
		return toDownloadJob(DownloadFileSet.getInstance(getCloud().getStorage(), new RestoreFile(backupFile), versionControl), file, backupFile.getDisplayName(), null, null);
	}

	/** The download of the set to file (the restore command's file set: download, then the post-restore work). */
	protected RestoreFileSet toDownloadJob(DownloadFileSet fileSet, File file, String name, BlockDB indexDb, BlockDB tempDb)
	{
		// The download set's target is both the file and its absolute path.
		return new RestoreFileSet(restoreContext, fileSet, file, file.getAbsolutePath(), indexDb, tempDb);
	}

	/** The index of the restore set. */
	public CloudFileIndex getCloud()
	{
		return restoreContext.getCloud();
	}

	/** A restore of the files themselves to the location's path (no application restore). */
	protected boolean isDefaultRestore()
	{
		return restoreContext.getRestoreLocation().isRaw();
	}

	public RestoreSession getRestoreSession()
	{
		return restoreContext.getRestoreSession();
	}

	/** The databases (their config entries) of the backup job given. */
	protected static class DatabaseList
	{
		private final ArrayList files = new ArrayList();

		public DatabaseList(String jobId)
		{
		}

		public void add(BackupFile file)
		{
			files.add(file);
		}

		public ArrayList getFiles()
		{
			return files;
		}
	}
}
