package com.ixdaria.obx.core.backup.file;

import com.ixdaria.obc.core.profile.BackupFileLocal;

/**
 * The upload of one version of a backup file, made by its backup file (BackupRequestSetup).
 */
public abstract class BackupRequestTask
{
	/** The backup file the task works for. */
	protected final BackupRequestSetup setup;
	/** The record of the version to upload. */
	protected final BackupFileLocal templateLocal;

	protected BackupRequestTask(BackupRequestSetup setup, BackupFileLocal templateLocal)
	{
		this.setup = setup;
		this.templateLocal = templateLocal;
	}
}
