/*
 * Opens a set's index on one destination and caches its restore dates, plus the times of a target
 * date when one is given, in CloudListCache. The index is always released afterwards. Failures are
 * only logged, so nothing is thrown to the thread that runs the task.
 */
package com.alrero.backup;

import com.ixdaria.afc.cloud.CloudSettings;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.alrero.SystemLogger;
import com.ixdaria.obc.core.bset.file.CloudFileIndex;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

/**
 * Lists the restore dates of a set on one destination (with the backup times of the target date,
 * when one is given) from its index, into the CloudListCache; failures go to the system log.
 */
public final class DestinationListTask implements Runnable
{
	private final String targetDate;
	private final BackupSet backupSet;
	private final String destinationId;
	private final CloudSettings settings;
	private final SystemLogger logger;

	public DestinationListTask(String targetDate, BackupSet backupSet, String destinationId, CloudSettings settings, SystemLogger logger)
	{
		this.targetDate = targetDate;
		this.backupSet = backupSet;
		this.destinationId = destinationId;
		// A null settings argument is replaced by a default CloudSettings.
		this.settings = settings == null ? new CloudSettings() : settings;
		this.logger = logger;
	}

	public void run()
	{
		// For example, set "12" and destination "d1" give "CloudRestoreListUtil-12-d1".
		String key = "CloudRestoreListUtil-" + backupSet.getID() + "-" + destinationId;
		AbstractDestination dest = backupSet.getDestinationSettings().getDestination(destinationId);
		try
		{
			// The index is opened under the set's backup job name with a new event named by the
			// destination and the set's working folder on that destination.
			CloudFileIndex index = backupSet.getProjectInfo().getRemoteBDB(backupSet, backupSet.getBackupJobName(), "",
				new BackupSetEvent(destinationId), dest, settings, backupSet.getProjectInfo().getWorkingDir(backupSet, dest));
			try
			{
				CloudRestoreListUtil util = new CloudRestoreListUtil(index);
				// Dates are cached first, so they stay cached even when listing the target date's
				// times fails.
				CloudListCache.put(key, util.getRestoreDates());
				if (targetDate != null && !"".equals(targetDate))
				{
					// The key grows by "-" and the date, for example "CloudRestoreListUtil-12-d1-"
					// followed by the target date.
					CloudListCache.put(key + "-" + targetDate, util.getRestoreTimes(targetDate));
				}
			}
			finally
			{
				// Released whether or not the listing succeeded.
				index.release(false);
			}
		}
		catch (Exception e)
		{
			// On any failure the set's name and destination id go to the system log, and entries
			// not yet cached stay absent.
			logger.error("DestinationListTask.run", "Restore", "[" + backupSet.getName() + "/" + destinationId + "] " + e.getMessage());
		}
	}
}
