/*
 * Decides from a backup path whether it holds a store of files. It looks at the folder that
 * follows a user's folder below USERS_PATH, or else checks whether SITE_COLLECTIONS_PATH appears
 * anywhere in the path.
 */
package com.ixdaria.alrero;

import com.ixdaria.obx.core.backup.office365.IOffice365Constants;

/**
 * Paths of a Microsoft 365 backup ("Office 365/Users/<upn>/<data type>/…", "Office 365/Site
 * Collections/<site>/…").
 */
public final class Office365Utils
{
	private Office365Utils()
	{
	}

	/**
	 * Whether the path lies in a store of files: a user's OneDrive or personal site, or a site
	 * collection (anywhere within the backup, which may be stored below a folder of its own).
	 */
	public static boolean isFileLocation(String path)
	{
		if (path == null)
		{
			return false;
		}
		String p = path.replace('\\', '/');
		int users = p.indexOf(IOffice365Constants.USERS_PATH + "/");
		if (users >= 0)
		{
			// Only the first USERS_PATH is examined. For "<upn>/OneDrive/x" the split gives
			// [<upn>, OneDrive, x], so parts[1] decides; a bare user folder gives one part and
			// false.
			String[] parts = p.substring(users + IOffice365Constants.USERS_PATH.length() + 1).split("/");
			return parts.length >= 2 && ("OneDrive".equals(parts[1]) || "Personal Site".equals(parts[1]));
		}
		return p.contains(IOffice365Constants.SITE_COLLECTIONS_PATH + "/");
	}
}
