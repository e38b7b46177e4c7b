package com.ixdaria.alrero.ui.backupsets;

import com.ixdaria.alrero.ui.ProfileHandler;
import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.obx.cxp.cloud.BackupSet;

/**
 * The one manager of the backup sets of the current profile (the screens and the profile reload
 * share it).
 */
public final class BackupSetManager
{
	private static final BackupSetManager instance = new BackupSetManager();

	private BackupSetManager()
	{
	}

	public static BackupSetManager getInstance()
	{
		return instance;
	}

	/** The set with this ID in the current profile, or null (no profile, or no such set). */
	public BackupSet getBackupSet(String backupSetId)
	{
		UserProfile profile = ProfileHandler.getCurrentProfile();
		return profile == null ? null : profile.getBackupSet(backupSetId);
	}
}
