package com.alrero.backup;

import com.ixdaria.afc.lotus.LotusFile;
import com.ixdaria.obc.core.profile.BackupFileLocal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds database details for the root tag plus the file map and list. The ready flag is set only
 * through markReady.
 */
public final class LotusFilePermissions
{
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

	/**
	 * Linear scan on physical path; returns null when no list is set or nothing matches. The
	 * argument must be non-null once the list has entries.
	 */
	public final LotusFile findFileByPath(String paramString)
	{
		if (this.fileList != null)
		{
			Iterator<LotusFile> localIterator = this.fileList.iterator();
			while (localIterator.hasNext())
			{
				LotusFile localLotusFile = (LotusFile)localIterator.next();
				String str = localLotusFile.getPhysicalPath();
				if (paramString.equals(str))
					return localLotusFile;
			}
		}
		return null;
	}

	public final void setRootInfo(String paramString1, String paramString2, String paramString3, String paramString4, String paramString5, Map<String, LotusFile> paramMap, ArrayList<LotusFile> paramArrayList)
	{
		this.dbName = paramString1;
		this.serverName = paramString2;
		this.dbTitle = paramString3;
		this.templateName = paramString4;
		this.replicaId = paramString5;
		// Keeps the caller's map and list, so later changes to them are seen here.
		this.fileMap = paramMap;
		this.fileList = paramArrayList;
	}

	public final boolean setRootTag(BackupFileLocal paramBackupFileLocal)
	{
		// Only a path without a parent gets the root tag, with version "1.0" and the database
		// details. The return value tells whether it was set.
		if (LotusUtils.isBlank(paramBackupFileLocal.getFullPath()))
		{
			String str = com.ixdaria.afc.util.FilePermissionTag.build("1.0", this.dbName, this.serverName, this.dbTitle, this.templateName, this.replicaId, null, null, null, null, null, null, null);
			Object localObject = paramBackupFileLocal;
			paramBackupFileLocal.setFilePermission(str);
			StringBuffer localStringBuffer = new StringBuffer("[LotusUtils.Backup.setRootTag] ");
			BackupFileLocal localBackupFileLocal = paramBackupFileLocal;
			LotusUtils.log(localStringBuffer.append(paramBackupFileLocal.getFilePermission()).toString());
			return true;
		}
		return false;
	}

	public final void setDatabaseFileTag(BackupFileLocal paramBackupFileLocal)
	{
		LotusFile localLotusFile = null;
		String str1 = null;
		String str2 = null;
		String str3 = null;
		// The map is keyed by full path; an unmatched path leaves the description and both IDs
		// null.
		if ((this.fileMap != null) && ((localLotusFile = (LotusFile)this.fileMap.get(paramBackupFileLocal.getFullPath())) != null))
		{
			str1 = localLotusFile.getUserDescription();
			str2 = localLotusFile.getDBID();
			str3 = localLotusFile.getDBIID();
		}
		boolean bool;
		// Only a regular file found in the map as a note file is tagged. It gets a true flag, the
		// user description, the DBID and the DBIID; anything else is left untouched.
		if ((bool = (paramBackupFileLocal.isFile()) && (localLotusFile != null) && (localLotusFile.isNoteFile())) ? true : false)
		{
			String str4 = com.ixdaria.afc.util.FilePermissionTag.build("1.0", null, null, null, null, null, new Boolean(true), str1, str2, str3, null, null, null);
			Object localObject = paramBackupFileLocal;
			paramBackupFileLocal.setFilePermission(str4);
			StringBuffer localStringBuffer = new StringBuffer("[LotusUtils.Backup.setDatabaseFile] ");
			BackupFileLocal localBackupFileLocal = paramBackupFileLocal;
			LotusUtils.log(localStringBuffer.append(paramBackupFileLocal.getFilePermission()).toString());
		}
	}
}
