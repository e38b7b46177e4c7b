/*
 * Builds permission tags for backed-up Lotus entries from root database details plus a file map
 * and list supplied through setRootInfo, which must run first for the tags to carry that
 * information. Top-level entries get a root tag with database name, server, title, template and
 * replica id. Files found in the map that are note files get a tag marking them as such, with
 * their description and database ids.
 */
package com.alrero.backup;

import com.ixdaria.afc.lotus.LotusFile;
import com.ixdaria.obc.core.profile.BackupFileLocal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public final class LotusFilePermissions
{
	/**
	 * Set only by markReady; nothing shown here resets it.
	 */
	private boolean ready = false;
	private String dbName = null;
	private String serverName = null;
	private String dbTitle = null;
	private String templateName = null;
	private String replicaId = null;
	private Map<String, LotusFile> fileMap = null;
	private ArrayList<LotusFile> fileList = null;

	public final boolean isReady()
	{
		return this.ready;
	}

	public final void markReady()
	{
		this.ready = true;
	}

	public final LotusFile findFileByPath(String physicalPath)
	{
		// Exact string match on the physical path, first hit wins; null when no list has been set
		// or nothing matches.
		if (this.fileList != null)
		{
			Iterator<LotusFile> iterator = this.fileList.iterator();
			while (iterator.hasNext())
			{
				LotusFile file = iterator.next();
				String path = file.getPhysicalPath();
				if (physicalPath.equals(path))
					return file;
			}
		}
		return null;
	}

	public final void setRootInfo(String dbName, String serverName, String dbTitle, String templateName, String replicaId, Map<String, LotusFile> fileMap, ArrayList<LotusFile> fileList)
	{
		this.dbName = dbName;
		this.serverName = serverName;
		this.dbTitle = dbTitle;
		this.templateName = templateName;
		this.replicaId = replicaId;
		this.fileMap = fileMap;
		this.fileList = fileList;
	}

	public final boolean setRootTag(BackupFileLocal file)
	{
		// Only an entry whose full path has no parent, that is a top-level entry, gets the root
		// tag; the return value tells the caller whether it was tagged.
		if (LotusUtils.isBlank(file.getFullPath()))
		{
			String tag = com.ixdaria.afc.util.FilePermissionTag.build("1.0", this.dbName, this.serverName, this.dbTitle, this.templateName, this.replicaId, null, null, null, null, null, null, null);
			file.setFilePermission(tag);
			LotusUtils.log(new StringBuffer("[LotusUtils.Backup.setRootTag] ").append(file.getFilePermission()).toString());
			return true;
		}
		return false;
	}

	public final void setDatabaseFileTag(BackupFileLocal file)
	{
		LotusFile lotusFile = null;
		String description = null;
		String dbId = null;
		String dbiId = null;
		// Lookup is by full path; with no map or no entry, the ids stay null and no tag is
		// written.
		if ((this.fileMap != null) && ((lotusFile = this.fileMap.get(file.getFullPath())) != null))
		{
			description = lotusFile.getUserDescription();
			dbId = lotusFile.getDBID();
			dbiId = lotusFile.getDBIID();
		}
		if ((file.isFile()) && (lotusFile != null) && (lotusFile.isNoteFile()))
		{
			String tag = com.ixdaria.afc.util.FilePermissionTag.build("1.0", null, null, null, null, null, new Boolean(true), description, dbId, dbiId, null, null, null);
			file.setFilePermission(tag);
			LotusUtils.log(new StringBuffer("[LotusUtils.Backup.setDatabaseFile] ").append(file.getFilePermission()).toString());
		}
	}
}
