/*
 * Base for handlers that restore a restore action's files into its session. restore wraps each
 * backup file as a RestoreFile, asks the subclass for its download job, and runs that job's
 * postRestore at once on the calling thread. The action and session are fixed for the handler's
 * life.
 */
package com.ixdaria.obx.core.restore.file;

import com.alrero.backupcmd.CloudStorage;
import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.alrero.core.action.GenericRestoreAction;
import com.ixdaria.obc.core.rset.file.RestoreFileSet;
import com.ixdaria.obc.core.rset.file.RestoreSession;

/**
 * Restores the files of a restore action one by one to its restore session: each file through the
 * download the subclass creates for it (the program's RestoreFileSet: download, then the
 * post-restore work of the set's type).
 */
public abstract class RestoreFileHandler
{
	protected final GenericRestoreAction action;
	protected final RestoreSession session;

	protected RestoreFileHandler(GenericRestoreAction action, RestoreSession session)
	{
		this.action = action;
		this.session = session;
	}

	/**
	 * Called once for each file passed to restore; the returned set does the work.
	 */
	protected abstract RestoreFileSet createDownloadJob(RestoreFile restoreFile);

	/** The index storage that holds the file: the restore set's. */
	protected CloudStorage getCloudStorage(RestoreFile cloudBackupFile)
	{
		return action.getCloud().getStorage();
	}

	public void restore(BackupFile file) throws Exception
	{
		createDownloadJob(new RestoreFile(file)).postRestore();
	}

	/**
	 * Nothing to release here; a subclass that holds resources overrides it.
	 */
	public void close()
	{
	}
}
