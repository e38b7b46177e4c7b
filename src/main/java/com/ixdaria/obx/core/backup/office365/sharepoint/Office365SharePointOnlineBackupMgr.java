/*
 * Classifies a source path after trim turns backslashes into slashes and drops one trailing slash.
 * siteSegments splits what lies below the root, and the segment count and pattern decide between
 * site root, site collection and sub-site.
 */
package com.ixdaria.obx.core.backup.office365.sharepoint;

/**
 * SharePoint Online backup of an Office 365 backup set. The backup tree keeps the site collections
 * under "Office 365/Site Collections" (the site root), each site collection as
 * "Office 365/Site Collections/<name>", and a sub-site under its parent site as
 * "<parent site>/Subsites/<name>".
 */
public class Office365SharePointOnlineBackupMgr
{
	/**
	 * The same text as IOffice365Constants.SITE_COLLECTIONS_PATH, written out rather than taken
	 * from it; the two must stay equal.
	 */
	private static final String SITE_ROOT = "Office 365/Site Collections";
	private static final String SUBSITES = "Subsites";

	public static boolean isSiteRootPath(String path)
	{
		return SITE_ROOT.equals(trim(path));
	}

	public static boolean isSiteCollectionPath(String path)
	{
		String[] s = siteSegments(path);
		return s != null && s.length == 1;
	}

	/**
	 * A sub-site: a site collection followed by one or more "Subsites/<name>" pairs.
	 */
	public static boolean isSitePath(String path)
	{
		String[] s = siteSegments(path);
		// Example: "HR/Subsites/Team" is 3 segments and passes, "HR/Subsites" is 2 and fails as
		// even, and "HR/Pages/Team" fails in the loop. An odd count keeps s[i + 1] in range.
		if (s == null || s.length < 3 || s.length % 2 == 0) {
			return false;
		}
		for (int i = 1; i < s.length; i += 2) {
			if (!SUBSITES.equals(s[i]) || s[i + 1].length() == 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The segments below the site root, or null for a path outside it or the root itself.
	 */
	private static String[] siteSegments(String path)
	{
		path = trim(path);
		if (path == null || !path.startsWith(SITE_ROOT + "/") || path.length() == SITE_ROOT.length() + 1) {
			return null;
		}
		// The -1 limit keeps empty segments, so "HR//x" below the root gives "HR", "" and "x".
		return path.substring(SITE_ROOT.length() + 1).split("/", -1);
	}

	private static String trim(String path)
	{
		if (path == null) {
			return null;
		}
		path = path.replace('\\', '/');
		return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
	}
}
