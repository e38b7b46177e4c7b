/*
 * Presents the files of a backup set, as the server listed them, through the base backup file
 * system.
 */
package com.ixdaria.obc.core.profile;

import com.ixdaria.afc.bfs.BackupFileFilter;
import com.ixdaria.afc.bfs.BaseBackupFileSystem;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.GeneralEvent;
import com.ixdaria.obc.core.ProjectInfo;

import java.util.Iterator;

/**
 * The files of a backup set as the backup server's index lists them (the rows the index query
 * returned), read for the given login and user.
 */
public class RemoteBackupFileSystem extends BaseBackupFileSystem
{
	public RemoteBackupFileSystem(String backupSetName, String backupSetId, String inBackupJob, boolean readOnly,
		GeneralEvent event, BackupFileFilter filter, Iterator source, String password, ProjectInfo projectInfo,
		String userName, String userId, BackupSetEvent backupSetEvent)
	{
		// The name, id, job, read-only flag, event, filter and row iterator go to
		// BaseBackupFileSystem in this order.
		super(backupSetName, backupSetId, inBackupJob, readOnly, event, filter, source);
	}
}
