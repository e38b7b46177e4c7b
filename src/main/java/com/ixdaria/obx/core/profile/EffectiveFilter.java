/*
 * Subclasses decide in accept; the shared part is a path-keyed map filled by addIndexedInfo and
 * two lookups over it. sitePath walks up the entry's path to the nearest site or site collection.
 * indexedInfo walks from the entry up to that site, looking for the first registered path.
 */
package com.ixdaria.obx.core.profile;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.cloud.office365.sharepoint.element.SharePointElement;
import com.ixdaria.obx.core.backup.office365.sharepoint.Office365SharePointOnlineBackupMgr;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Decides whether an Office 365 backup entry shows in a restore view, by the SharePoint backup
 * index (site and entity entries by path) that the view registers with addIndexedInfo.
 */
public abstract class EffectiveFilter
{
	private final Map<String, SharePointElement.IndexedInfo> index = new HashMap<String, SharePointElement.IndexedInfo>();

	public abstract boolean accept(Office365FileFilter filterSet, BackupFile bf, List<FileFilter> filters);

	public void addIndexedInfo(SharePointElement.IndexedInfo info)
	{
		// A later entry with the same path replaces the earlier one.
		index.put(info.getPath(), info);
	}

	/**
	 * The site (collection or sub-site) the entry lies in: the longest such path the entry's path
	 * starts with; the entry's own path when it lies in no site.
	 */
	protected String sitePath(BackupFile bf)
	{
		String path = bf.getFullPath();
		// The walk goes from the full path towards the root, so the first match is the deepest
		// site. Example: for "Office 365/Site Collections/HR/Subsites/Team/Docs/a.txt" the walk
		// stops at "Office 365/Site Collections/HR/Subsites/Team".
		for (String p = path; p != null; p = parent(p)) {
			if (Office365SharePointOnlineBackupMgr.isSitePath(p) || Office365SharePointOnlineBackupMgr.isSiteCollectionPath(p)) {
				return p;
			}
		}
		return path;
	}

	/**
	 * The index entry of the entry or of its nearest indexed folder within its site; an entry the
	 * index does not hold counts as not selected.
	 */
	protected SharePointElement.IndexedInfo indexedInfo(BackupFile bf)
	{
		String site = sitePath(bf);
		// The walk stops once the path is shorter than the site's, so in the example above only
		// a.txt, Docs and Team are looked up; for an entry in no site, only its own path is.
		for (String p = bf.getFullPath(); p != null && p.length() >= site.length(); p = parent(p)) {
			SharePointElement.IndexedInfo info = index.get(p);
			if (info != null) {
				return info;
			}
		}
		return new SharePointElement.IndexedInfo(bf.getFullPath(), false, bf.isDeleted());
	}

	private static String parent(String path)
	{
		int i = path.lastIndexOf('/');
		// A slash at index 0, or none at all, gives null, which ends the walks.
		return i > 0 ? path.substring(0, i) : null;
	}
}
