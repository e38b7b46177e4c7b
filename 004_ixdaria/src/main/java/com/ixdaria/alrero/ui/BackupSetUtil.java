package com.ixdaria.alrero.ui;

import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.obx.cxp.cloud.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Backup-set helpers of the client screens: the sets of a profile, whether a set has unsaved
 * changes, and whether a set stands outside the current profile.
 */
public final class BackupSetUtil
{
	private BackupSetUtil()
	{
	}

	/** The backup sets of the profile (a copy of its list), or null for a null profile or list. */
	public static List<BackupSet> getBackupSets(UserProfile profile)
	{
		ArrayList sets = profile == null ? null : profile.getBackupSets();
		return sets == null ? null : new ArrayList<BackupSet>(sets);
	}

	/** True when a value of the set was changed since it was built or read. */
	public static boolean needsSave(BackupSet backupSet)
	{
		return backupSet != null && backupSet.isModified();
	}

	/**
	 * True when a profile is loaded and does not hold the set (by ID), e.g. a set read from
	 * elsewhere: the profile's policies do not govern it.
	 */
	public static boolean isOrphanBackupSet(BackupSet backupSet)
	{
		if (backupSet == null)
		{
			return false;
		}
		UserProfile profile = ProfileHandler.getCurrentProfile();
		return profile != null && User.indexOfBackupSet(profile.getBackupSets(), backupSet.getId()) < 0;
	}
}
