/*
 * Extends FileTreeNode with a restore set and the folder the entry was listed in. loadPage reads
 * one page of child entries through the restore set's cloud restore list utility and wraps each
 * one with createChild, which gives children of the site collections folder the Office365Site
 * type. listFiles runs the same fetch but requires a restore set.
 */
package com.ixdaria.alrero.uicomponent.explorer;

import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.ixdaria.obx.core.backup.office365.IOffice365Constants;
import com.ixdaria.obx.core.profile.BackupProfile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * An entry of a Microsoft 365 backup in the restore browser (a user, a mailbox folder, a drive
 * folder, an item), with the folder it was listed in. Its contents are read page by page from the
 * restore set's index on the destination. The browser's tree and table share the nodes, so the
 * node linked to a folder is the folder itself.
 */
public class Office365Folder extends FileTreeNode
{
	protected final RestoreSet restoreSet;
	/**
	 * Null for an entry listed at the top, such as the panel's root, or a tree node whose parent
	 * holds no RestoreFile.
	 */
	private final Office365Folder parentFolder;

	public Office365Folder(RestoreFile file, RestoreSet restoreSet, Office365Folder parentFolder)
	{
		super(file);
		this.restoreSet = restoreSet;
		this.parentFolder = parentFolder;
	}

	public Office365Folder getParentFolder()
	{
		return parentFolder;
	}

	public FileTreeNode getLinkedNode()
	{
		return this;
	}

	/** What a mailbox folder holds (its stored extended type: INBOX, CALENDAR, …). */
	public String getFolderType()
	{
		return getRestoreFile() == null ? null : getRestoreFile().getExtType();
	}

	public String getItemPath()
	{
		return getPath();
	}

	/** The extension of the item's name, lower case ("" without one). */
	public String getItemType()
	{
		String name = getRestoreFile() == null ? null : getRestoreFile().getName();
		int dot = name == null ? -1 : name.lastIndexOf('.');
		// Report.PDF gives pdf, archive.tar.gz gives gz, and a name without a dot, or a node
		// without a file, gives an empty string.
		return dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
	}

	/**
	 * Adds the nodes of one page (pageNumber from 1) of the entries in the profile's directory to
	 * items; returns how many entries there are, negative while more pages follow.
	 */
	public int loadPage(List items, int pageNumber, int pageSize, BackupProfile profile)
	{
		List files = new ArrayList();
		// pageNumber starts at 1; fetch takes a 0-based index and adds 1 back before calling the
		// list utility.
		int total = fetch(restoreSet, files, profile.getDirectory(), profile.getVirtualPath(), pageNumber - 1, pageSize);
		for (Object o : files)
		{
			RestoreFile rf = (RestoreFile) o;
			// Each fetched entry is linked to this folder's RestoreFile as its parent before it is
			// wrapped.
			rf.setParentRestoreFile(getRestoreFile());
			items.add(createChild(rf));
		}
		// The long cast keeps pageNumber times pageSize from overflowing int. Example: with 120
		// entries and 50 a page, page 2 reaches 100, which is under 120, so it returns -120; page
		// 3 reaches 150 and returns 120.
		return (long) pageNumber * pageSize < total ? -total : total;
	}

	/**
	 * Adds one page (pageIndex from 0) of the entries stored under fullPath (read at virtualPath
	 * when that differs) in the restore set's chosen backup job (all jobs when none is chosen) to
	 * list, and returns how many there are in all. The job comes from the restore set, so
	 * fullBackupJob is not read. Without a restore set there is no index to read.
	 */
	public int listFiles(RestoreSet rset, List list, String fullPath, String virtualPath, int pageIndex, int pageSize, BackupProfile profile,
			String fullBackupJob) throws IOException
	{
		if (rset == null)
		{
			// fetch returns 0 when the restore set is missing, but this method throws an
			// IOException instead.
			throw new IOException("No restore set to list " + fullPath + " from");
		}
		return fetch(rset, list, fullPath, virtualPath, pageIndex, pageSize);
	}

	private static int fetch(RestoreSet rset, List list, String fullPath, String virtualPath, int pageIndex, int pageSize)
	{
		if (rset == null || fullPath == null)
		{
			return 0;
		}
		// The virtual path is passed only when it differs from the full path; otherwise an empty
		// string is passed.
		String remotePath = virtualPath == null || virtualPath.equals(fullPath) ? "" : virtualPath;
		// The last argument is "ALL" only when getCurrentJob returns an empty string, and an empty
		// string otherwise.
		return rset.getCloudRestoreListUtil().fetchFiles(rset, list, fullPath, remotePath, pageIndex + 1, pageSize, "ALL", null, "",
			"".equals(rset.getCurrentJob()) ? "ALL" : "");
	}

	/** The node of an entry listed in this folder: a site when this is the site collections folder. */
	public Office365Folder createChild(RestoreFile file)
	{
		String path = getPath();
		// Backslashes become slashes, so the suffix test works with either separator.
		if (path != null && path.replace('\\', '/').endsWith(IOffice365Constants.SITE_COLLECTIONS_PATH))
		{
			return new Office365Site(file, restoreSet, this);
		}
		return new Office365Folder(file, restoreSet, this);
	}
}
