/*
 * A log-start request with an empty backup set ID, cuid 0 and SKIP_BACKUP set to Y, sent as the
 * same LogStartBackup command.
 */
package com.alrero.backupcmd;

public final class SkipBackupRequest extends LogStartBackupRequest {
	public SkipBackupRequest(com.ixdaria.obc.core.ProjectInfo projectinfo, String clientVersion, String username,
			com.ixdaria.obc.core.profile.BackupSetType profile, RequestType requestType) {
		super(projectinfo, clientVersion, username, profile, "", requestType, 0);
		setParameter("SKIP_BACKUP", "Y");		
	}

	public final String getCommand() {
		return super.getCommand();
	}
}
