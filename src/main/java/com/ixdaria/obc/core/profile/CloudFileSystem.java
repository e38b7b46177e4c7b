/*
 * Builds a base backup file system over the index rows: the set name, id, job, read-only flag,
 * general event and row iterator go to the base class.
 */
package com.ixdaria.obc.core.profile;

import com.alrero.backupcmd.CloudStorage;
import com.ixdaria.afc.bfs.BaseBackupFileSystem;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.GeneralEvent;
import com.ixdaria.obc.core.ProjectInfo;

import java.util.Iterator;

/**
 * The files of a backup set as a destination's index (its cloud block database) lists them,
 * from the rows the index query returned.
 */
public class CloudFileSystem extends BaseBackupFileSystem
{
	public CloudFileSystem(String backupSetName, String backupSetId, String inBackupJob, boolean readOnly,
		GeneralEvent event, CloudStorage index, Iterator source, String startPath, ProjectInfo projectInfo,
		String userName, String userId, BackupSetEvent backupSetEvent)
	{
		super(backupSetName, backupSetId, inBackupJob, readOnly, event, null, source);
	}
}
