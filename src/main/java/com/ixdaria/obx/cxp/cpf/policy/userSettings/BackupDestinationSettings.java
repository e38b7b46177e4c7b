/*
 * Static helpers that build names for destinations, reading an optional policy key that may be
 * null.
 */
package com.ixdaria.obx.cxp.cpf.policy.userSettings;

import com.ixdaria.afc.cloud.IConstant;
import com.ixdaria.afc.cxp.Key;

/**
 * The destination policy of a branded installation: the application name that its storage
 * accounts see, and the name of the top folder (or bucket) a new destination stores under.
 */
public class BackupDestinationSettings extends Key
{
	public BackupDestinationSettings()
	{
		super(BackupDestinationSettings.class.getName(), false, false);
	}

	/** The application name: the policy's when it is branded and names one, else the installation's. */
	public static String getAppName(boolean branded, BackupDestinationSettings settings)
	{
		// Falls back to the installation's name when the install is unbranded, when there are no
		// settings, or when AppName is empty.
		String name = branded && settings != null ? settings.getStringValue("AppName", "") : "";
		return name.isEmpty() ? com.alrero.backup.BackupOptions.getAppName() : name;
	}

	/**
	 * The top folder of a new destination: the application name, followed for a bucket storage by
	 * the owner (so that each user's bucket is its own) and the location, in lower case.
	 */
	public static String getTopDir(boolean branded, IConstant.Cloud cloud, String location, String ownerId,
		String userName, String hostName, BackupDestinationSettings settings)
	{
		StringBuilder dir = new StringBuilder(getAppName(branded, settings));
		// Non-empty parts are appended in this order, each after a dash. For example, app "App",
		// owner "u1" and location "eu" give "App-u1-eu".
		for (String part : new String[] { ownerId, userName, hostName, location })
		{
			if (part != null && !part.isEmpty())
			{
				dir.append('-').append(part);
			}
		}
		// The result is lower-cased unless both ownerId and location are null, e.g. "App-u1-eu"
		// becomes "app-u1-eu".
		return ownerId == null && location == null ? dir.toString() : dir.toString().toLowerCase();
	}
}
