/*
 * Converts a set's retention policy into days, asks the remote backup manager to merge in the
 * set's time zone, then resets the destination in the job manager and logs the merge result. A
 * missing policy returns early with no merge.
 */
package com.alrero.backupcmd;

import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.RetentionPolicySettings;

import java.io.IOException;

/**
 * Applies the retention policy of a backup set to one destination: file versions of jobs older
 * than the retention period (in the backup set's time zone) are merged away through the remote
 * backup manager, and the job records of the destination are looked up afresh afterwards.
 */
public final class RetentionPolicyApplier
{
	private static ObcRes messages = ProjectInfo.getResources();

	private final JobManager session;
	private final String destinationType;
	private MergeResult lastResult = null;

	public RetentionPolicyApplier(JobManager session, String destinationType)
	{
		this.session = session;
		this.destinationType = destinationType;
	}

	/**
	 * The retention period in days: the policy's period in its unit (DAYS, WEEKS, MONTHS, YEARS;
	 * any other unit counts the period as days).
	 */
	static int getRetentionDays(RetentionPolicySettings policy)
	{
		// -1 stands for no policy, and apply treats any negative count as nothing to do. Example:
		// period 2 with unit weeks gives 14, while a null unit gives 2.
		if (policy == null) return -1;
		String unit = policy.getUnit() == null ? "" : policy.getUnit().toUpperCase();
		int period = policy.getPeriod();
		if (unit.startsWith("WEEK")) return period * 7;
		if (unit.startsWith("MONTH")) return period * 30;
		if (unit.startsWith("YEAR")) return period * 365;
		return period;
	}

	public final void apply(RemoteBackupManager manager, BackupSetType backupSet, AbstractDestination destination) throws IOException
	{
		int days = getRetentionDays(backupSet.getRetentionPolicySettings());
		CloudSettings log = manager.getSettings();
		if (days < 0)
		{
			// Returning here leaves lastResult as it was after an earlier apply.
			return;
		}
		lastResult = manager.startSyncByZone(backupSet.getTimeZone(), days, null);
		// Reset only after the merge, so the destination's job records are looked up again after
		// the deletions.
		session.resetDestination(destination);
		if (log != null)
		{
			log.logInfo("RetentionPolicyApplier.apply", "[" + backupSet.getName() + "/" + destination.getName() + " (" + destinationType + ")] "
					+ lastResult.toString());
		}
	}

	/**
	 * What the last apply did, null before it ran.
	 */
	public final MergeResult getLastResult()
	{
		return lastResult;
	}
}
