/*
 * Ties a CDP run to one destination queue. Every task it creates gets the run's RemoteBDB and the
 * CdpQueue, so a finished task can wake whoever waits on that queue. New paths reach it through
 * PendingBackupGenerator, which calls unstoredFileTask only for a path the run has not stored yet.
 * Copies and deletions come through the overridden copyFileTask and deleteFileTask. The request
 * thread count is only kept here and handed back by getRequestThreads.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.alrero.backupcmd.CloudStorage;
import com.alrero.backupcmd.FileQueue;

/**
 * The request generator of a CDP run to a destination: as the cloud generator, with the CDP
 * queue of the destination as the target its requests are handed out under, and the run's index:
 * new paths are looked up in the index, moved paths (the old path as the checksum path) and
 * deletions move the entries on the destination, and each of these tasks wakes the queue when done.
 */
public class CloudBackupGenerator extends PendingBackupGenerator
{
	private final RemoteBDB index;
	private final int requestThreads;
	private final CdpQueue queue;

	public CloudBackupGenerator(BackupSetEvent event, BackupSetType backupSet, String jobName, FileQueue fileQueue, ProjectInfo core,
			String backupType, CloudStorage cloudIndex, String workingDir, RemoteBDB index, int requestThreads, CdpQueue queue)
	{
		super(event, backupSet, jobName, fileQueue, core, backupType, cloudIndex, workingDir);
		this.index = index;
		this.requestThreads = requestThreads;
		this.queue = queue;
		// a CDP run has no scan to wait for: its moves and deletions are handed out as they come
		markFilesForDelete();
	}

	public final CdpQueue getSyncTarget()
	{
		return queue;
	}

	public final RemoteBDB getIndex()
	{
		return index;
	}

	public final int getRequestThreads()
	{
		return requestThreads;
	}

	protected AbstractBackupRequestTask unstoredFileTask(BackupFileLocal backupfile) throws FileExpt
	{
		// Reached from PendingBackupGenerator.newFileTask only when loadClass finds the path
		// neither ignored nor stored by this run.
		return new CloudNewFileTask(this, backupfile, getCloudManager(), uploadStats, index, queue);
	}

	protected AbstractBackupRequestTask copyFileTask(BackupFileLocal backupfile) throws FileExpt
	{
		return new ChecksumMoveTask(this, backupfile, getCloudManager(), uploadStats, index, queue);
	}

	protected AbstractBackupRequestTask deleteFileTask(BackupFileLocal backupfile) throws FileExpt
	{
		return new FileMoveTask(this, backupfile, getCloudManager(), uploadStats, index, queue);
	}
}
