package com.ixdaria.alrero.core.bset.file;

import com.ixdaria.afc.adt.FileMonitor;
import com.ixdaria.afc.bfs.cloud.BackupFileCloud;
import com.ixdaria.obx.core.backup.file.BackupRequestSetup;
import com.ixdaria.obx.core.backup.file.DefaultBackupRequestTask;
import com.ixdaria.obc.core.profile.BackupFileLocal;

/**
 * Request task used by DifferentialBackupFile for non-default backups.
 */
public class DifferentialBackupTask extends DefaultBackupRequestTask
{
	/**
	 * Constructor of Differential MS SQL backup task
	 * @param bfFile The owning backup request setup
	 * @param dpFile The corresponding BackupFileLocal
	 * @param localSrcPath The corresponding local source fullpath
	 * @param bfCloud The remote destination for current backup file
	 * @param fileMonitor The file monitor for current backup file
	 */
	public DifferentialBackupTask(BackupRequestSetup bfFile, BackupFileLocal dpFile, String localSrcPath, BackupFileCloud bfCloud, FileMonitor fileMonitor)
	{
		// The setup, file, path, cloud and monitor are passed through, and the two remaining
		// parent arguments are always null.
		super(bfFile, dpFile, localSrcPath, bfCloud, null, fileMonitor, null);
	}
}
