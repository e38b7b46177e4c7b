/*
 * Base of the backup job requests, passing login, set and job mode to the base request.
 */
package com.ixdaria.obc.core.bset.rpc;

import com.alrero.backupcmd.BackupRequest;
import com.ixdaria.obc.core.ProjectInfo;

/** A request of a backup job to the backup server (the rpc package's name for BackupRequest), and the modes a job runs in. */
public abstract class BackupBlock extends BackupRequest
{
	public enum BackupJobMode
	{
		DEFAULT, ALTERNATE
	}

	protected BackupBlock(String loginName, String password, String backupSetId, BackupJobMode mode, ProjectInfo context)
	{
		// The mode travels as its constant name, DEFAULT or ALTERNATE, so renaming a constant
		// changes what is sent.
		super(loginName, password, backupSetId, "", 0L, mode.name(), context);
	}
}
