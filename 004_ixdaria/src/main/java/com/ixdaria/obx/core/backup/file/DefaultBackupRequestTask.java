package com.ixdaria.obx.core.backup.file;

import com.ixdaria.afc.adt.FileMonitor;
import com.ixdaria.afc.bfs.cloud.BackupFileCloud;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.obc.core.profile.BackupFileLocal;

/**
 * The upload of one version of a file read from its local source path to the backup file's
 * destination.
 */
public class DefaultBackupRequestTask extends BackupRequestTask
{
	protected final String localSrcPath;
	protected final BackupFileCloud bfCloud;
	protected final MAPIExMessageBackupManager msgBackupMgr;
	protected final FileMonitor fileMonitor;
	protected final BackupSessionContext sessionContext;

	public DefaultBackupRequestTask(BackupRequestSetup setup, BackupFileLocal dpFile, String localSrcPath, BackupFileCloud bfCloud,
		MAPIExMessageBackupManager msgBackupMgr, FileMonitor fileMonitor, BackupSessionContext sessionContext)
	{
		super(setup, dpFile);
		this.localSrcPath = localSrcPath;
		this.bfCloud = bfCloud;
		this.msgBackupMgr = msgBackupMgr;
		this.fileMonitor = fileMonitor;
		this.sessionContext = sessionContext;
	}
}
