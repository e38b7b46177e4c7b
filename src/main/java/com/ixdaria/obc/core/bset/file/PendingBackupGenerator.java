/*
 * Wraps the generator's run to record when it ends, and splits new-file handling in two. A path
 * this run already stored, or one marked with addIgnored, is stored again over itself; any other
 * path goes to unstoredFileTask, which subclasses override. Updates and permission changes always
 * use the run-aware tasks. The ignored set and the completed flag are read and written from
 * threads outside the generator.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.alrero.backupcmd.CloudStorage;
import com.alrero.backupcmd.FileQueue;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The request generator of a run whose changes keep coming while it runs (a CDP run): a path may
 * change again before the run ends, so its tasks overwrite what the run itself stored. The paths
 * whose destination record the run has already moved aside are kept, so that a later change of the
 * path stores its data again without moving the run's own version aside.
 */
public class PendingBackupGenerator extends CloudFileBackupBase
{
	/**
	 * Wrapped with synchronizedSet because tasks and the generator may add and read paths from
	 * different threads; paths are never removed.
	 */
	private final Set<String> ignored = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * Volatile so that isCompleted, called from another thread, sees the flag once run returns.
	 */
	private volatile boolean completed = false;

	public PendingBackupGenerator(BackupSetEvent event, BackupSetType backupSet, String jobName, FileQueue fileQueue, ProjectInfo core,
			String backupType, CloudStorage index, String workingDir)
	{
		super(event, backupSet, jobName, fileQueue, core, backupType, index, workingDir);
	}

	public void run()
	{
		try
		{
			super.run();
		}
		finally
		{
			// Set in finally, so it becomes true even when the run ends with an exception.
			completed = true;
		}
	}

	/** Whether the generator has handed out all its work and stopped. */
	public final boolean isCompleted()
	{
		return completed;
	}

	/** Whether the run has already moved the record of the path aside, or stored the path itself. */
	public final boolean loadClass(String path)
	{
		if (ignored.contains(path))
		{
			return true;
		}
		// Example: an entry in "Current" whose backup job equals this run's owner id counts as
		// stored; an entry from an earlier job, or no entry, gives false.
		BackupFile current = getCloudManager().findBackupFile("Current", path);
		return current != null && getOwnerId().equals(current.getBackupJob());
	}

	public final void addIgnored(String path)
	{
		ignored.add(path);
	}

	/** A path the run has stored already is stored again over it; another gets unstoredFileTask. */
	protected AbstractBackupRequestTask newFileTask(BackupFileLocal backupfile) throws FileExpt
	{
		if (loadClass(backupfile.getFullPath()))
		{
			// Already stored by this run, so its own version is overwritten rather than moved
			// aside.
			return new SeedBackupRemoteTask(this, backupfile, getCloudManager(), mapiManager, uploadStats, mailHelper);
		}
		return unstoredFileTask(backupfile);
	}

	/** The task of a new path the run has not stored yet. */
	protected AbstractBackupRequestTask unstoredFileTask(BackupFileLocal backupfile) throws FileExpt
	{
		// By default this is the base choice: the mail task when isMapi holds, otherwise
		// SeedBackupTask.
		return super.newFileTask(backupfile);
	}

	protected AbstractBackupRequestTask updateFileTask(BackupFileLocal backupfile, String backupType) throws FileExpt
	{
		return new RecordedUpdateFileTask(this, backupfile, backupfile.getFilePath(), getCloudManager(), mapiManager, uploadStats, mailHelper);
	}

	protected AbstractBackupRequestTask updatePermissionTask(BackupFileLocal backupfile) throws FileExpt
	{
		// Permission changes get SkipMoveTask instead of the base UpdatePermissionTask2.
		return new SkipMoveTask(this, backupfile, getCloudManager(), mapiManager, uploadStats, mailHelper);
	}
}
