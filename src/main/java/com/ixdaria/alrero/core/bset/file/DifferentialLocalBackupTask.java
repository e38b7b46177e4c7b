/*
 * Differential backup task whose source path is taken from the local backup file itself;
 * everything else is left to DifferentialBackupTask.
 */
package com.ixdaria.alrero.core.bset.file;

import com.ixdaria.afc.adt.FileMonitor;
import com.ixdaria.afc.bfs.cloud.BackupFileCloud;
import com.ixdaria.obx.core.backup.file.BackupRequestSetup;
import com.ixdaria.obc.core.profile.BackupFileLocal;

/**
 * Request task used by DifferentialBackupFile for default backups: the file is read from its own
 * local path.
 */
class DifferentialLocalBackupTask extends DifferentialBackupTask
{
	DifferentialLocalBackupTask(BackupRequestSetup bfFile, BackupFileLocal dpFile, BackupFileCloud bfCloud, FileMonitor fileMonitor)
	{
		// dpFile supplies both the file and its source path; a null dpFile throws
		// NullPointerException here.
		super(bfFile, dpFile, dpFile.getFilePath(), bfCloud, fileMonitor);
	}
}
