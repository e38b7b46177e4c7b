/*
 * Base of the utility jobs. Subclasses supply cancel, and getJobType gives the class name that
 * JobManager matches by prefix when it unregisters. openRemoteBackupDb and createCloudManager log
 * which set and destination they open, then ask ProjectInfo for that destination's index or
 * storage manager.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.CloudSettings;
import com.ixdaria.obc.core.bset.file.CloudFileIndex;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

/**
 * A utility job (space free-up, integrity check) that registers with the JobManager while it
 * exists and can be cancelled from another thread. It opens the index of a set on a destination
 * as the backup does: downloaded from the destination into the set's temporary folder.
 */
public abstract class ManagedTask
{
	public abstract void cancel();

	/** The kind of job, as the JobManager releases it ("SpaceFreeUp", "IntegrityCheck"). */
	public String getJobType()
	{
		return getClass().getSimpleName();
	}

	protected final CloudFileIndex openRemoteBackupDb(ProjectInfo pi, BackupSet bs, AbstractDestination dest, JobLogger logger)
	{
		logger.logInfo("ManagedTask.openRemoteBackupDb", "[" + bs.getName() + "/" + dest.getName() + "] " + dest.getId());
		// bs must be a BackupSetType or the cast fails. The index is opened with a new event bound
		// to the destination's ID.
		return pi.getRemoteBdb((BackupSetType) bs, bs.getBackupJobName(), "", new BackupSetEvent(dest.getId()), dest);
	}

	/** The storage manager of a destination of the set, as its index opens it. */
	protected final CloudManager createCloudManager(ProjectInfo pi, BackupSet bs, AbstractDestination dest, JobLogger logger)
	{
		BackupSetType set = (BackupSetType) bs;
		try
		{
			// Any failure is logged under the set and destination names and rethrown unchecked.
			// Callers need no throws clause, but the job stops unless it catches RuntimeException.
			return pi.createCloudManager(set, set.openDestination(dest.getId()), dest, new CloudSettings(), pi.getWorkingDir(bs, dest));
		}
		catch (Exception e)
		{
			logger.logError("ManagedTask.createCloudManager", "[" + bs.getName() + "/" + dest.getName() + "] " + e.getMessage());
			throw new RuntimeException(e);
		}
	}
}
