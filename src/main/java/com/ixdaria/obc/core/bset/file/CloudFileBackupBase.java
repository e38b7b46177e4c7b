/*
 * Builds one request generator bound to the first destination of the run's CloudStorage. The
 * constructor takes destination 0's storage and id and wraps them in one bfs CloudManager and a
 * session that buffers nothing. Every task factory below hands that same manager, together with
 * the inherited mapiManager, uploadStats and mailHelper, to the task it creates. The generator
 * sorts each change by kind and calls the matching factory, and subclasses override a factory to
 * change the task for one kind. Only index 0 of the destination set is ever used.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.bfs.cloud.CloudDestinationSet;
import com.ixdaria.afc.bfs.cloud.CloudManager;
import com.ixdaria.afc.bfs.cloud.CloudSession;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.alrero.backupcmd.CloudStorage;
import com.alrero.backupcmd.FileQueue;

/**
 * The request generator of a backup to a cloud (or local) destination: the changes of the run go
 * to the cloud tasks, which store each entry on the destination through one bfs CloudManager and
 * record it in the destination's index (the run's CloudFileIndex database).
 */
public class CloudFileBackupBase extends RequestGenerator
{
	private final CloudManager cloudManager;
	private final CloudSession session;

	public CloudFileBackupBase(BackupSetEvent event, BackupSetType backupSet, String jobName, FileQueue fileQueue, ProjectInfo core,
			String backupType, CloudStorage index, String workingDir)
	{
		this(event, backupSet, jobName, fileQueue, core, backupType, index, workingDir, null);
	}

	/** A run whose sources are read through reader (a VM host) where the set's type says so. */
	public CloudFileBackupBase(BackupSetEvent event, BackupSetType backupSet, String jobName, FileQueue fileQueue, ProjectInfo core,
			String backupType, CloudStorage index, String workingDir, com.alrero.backupcmd.ResourceSource reader)
	{
		super(event, backupSet, jobName, fileQueue, core, backupType, false, reader, workingDir);
		CloudDestinationSet destinations = index.getDestinations();
		com.ixdaria.afc.cloud.CloudManager storage = destinations.getCloudManager(0);
		// The manager is named after the generator's destination, or "" when it has none, and is
		// keyed by destination 0's id and the set's id.
		this.cloudManager = new CloudManager(destination != null ? destination.getName() : "", destinations.getDestinationId(0), storage,
				index, backupSet.getId());
		// The session takes its settings from the same storage as the manager, so both refer to
		// destination 0.
		this.session = new IndexSession(storage.getSettings());
	}

	public final CloudManager getCloudManager()
	{
		return cloudManager;
	}

	public CloudSession getCloudSession()
	{
		return session;
	}

	protected AbstractBackupRequestTask newFileTask(BackupFileLocal backupfile) throws FileExpt
	{
		// When isMapi holds, the mail task reads the item through mapiManager; otherwise the file
		// is seeded with SeedBackupTask.
		if (isMapi())
			return new NewMapiFileTask(this, backupfile, cloudManager, mapiManager, uploadStats, mailHelper);
		return new SeedBackupTask(this, backupfile, cloudManager, mapiManager, uploadStats, mailHelper);
	}

	protected AbstractBackupRequestTask updateFileTask(BackupFileLocal backupfile, String backupType) throws FileExpt
	{
		// The file's own path is passed as the path to update.
		return new CloudUpdateFileTask(this, backupfile, backupfile.getFilePath(), cloudManager, mapiManager, uploadStats, mailHelper);
	}

	protected AbstractBackupRequestTask deleteFileTask(BackupFileLocal backupfile) throws FileExpt
	{
		return new DeleteLocalTask(this, backupfile, cloudManager, mapiManager, uploadStats, mailHelper);
	}

	protected AbstractBackupRequestTask moveFileTask(BackupFileLocal backupfile) throws FileExpt
	{
		// Moves and copies both get LocalMoveTask, so either kind moves the existing entry rather
		// than uploading the data again.
		return new LocalMoveTask(this, backupfile, cloudManager, mapiManager, uploadStats, mailHelper);
	}

	protected AbstractBackupRequestTask copyFileTask(BackupFileLocal backupfile) throws FileExpt
	{
		// a new file paired with a deleted one (the same file moved): its entry moves on the destination
		return new LocalMoveTask(this, backupfile, cloudManager, mapiManager, uploadStats, mailHelper);
	}

	protected AbstractBackupRequestTask updatePermissionTask(BackupFileLocal backupfile) throws FileExpt
	{
		return new UpdatePermissionTask2(this, backupfile, cloudManager, mapiManager, uploadStats, mailHelper);
	}

	protected AbstractBackupRequestTask updateHeaderTask(BackupFileLocal backupfile) throws FileExpt
	{
		return new UpdateHeaderTask(this, backupfile, cloudManager, mapiManager, uploadStats, mailHelper);
	}

	protected AbstractBackupRequestTask finishBackupTask(BackupFileLocal backupfile)
	{
		// The finish task gets no cloud manager or mail objects, only the generator, the file and
		// the upload statistics.
		return new FileFinishCheckTask(this, backupfile, uploadStats);
	}

	/** The session of a destination written through the bfs manager: each entry is stored at once, nothing is buffered. */
	private static final class IndexSession extends CloudSession
	{
		IndexSession(com.ixdaria.afc.cloud.CloudSettings settings)
		{
			super(settings);
		}

		public void flush()
		{
		}

		public void keepAlive()
		{
		}
	}
}
