/*
 * Serves one shared instance that looks up backup sets in whichever profile is current at the time
 * of the call. It also gives static region lists for the region pickers. Nothing is cached: each
 * lookup asks the profile handler again, so a reloaded profile is seen at once.
 */
package com.ixdaria.alrero.ui.backupsets;

import com.ixdaria.alrero.ui.ProfileHandler;
import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.obcs.RegionEntry;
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

	/** The regions of Rackspace's storage (StorageEndpoints' codes), shown by code. */
	public static RegionEntry[] getRackspaceRegions()
	{
		java.util.List<RegionEntry> regions = new java.util.ArrayList<RegionEntry>();
		for (com.ixdaria.afc.cloud.RackspaceLocation location : com.ixdaria.afc.cloud.RackspaceLocation.values())
		{
			// Each entry uses the location's code as both of its values.
			regions.add(new RegionEntry(location.getCode(), location.getCode()));
		}
		return regions.toArray(new RegionEntry[0]);
	}

	/** The locations of Aliyun's storage (the setting com.ixdaria.afc.cloud.aliyun.locations, codes separated by commas). */
	public static RegionEntry[] getAliyunLocations()
	{
		java.util.List<RegionEntry> regions = new java.util.ArrayList<RegionEntry>();
		// The system property replaces the built-in list when set. Its value is split on commas
		// with no trimming, so spaces around a code stay part of it.
		for (String code : System.getProperty("com.ixdaria.afc.cloud.aliyun.locations", "oss-cn-hangzhou,oss-cn-shanghai,oss-cn-beijing,oss-cn-shenzhen,oss-cn-hongkong").split(","))
		{
			regions.add(new RegionEntry(code, code));
		}
		return regions.toArray(new RegionEntry[0]);
	}
}
