/*
 * Base for finding a backup set by name; subclasses fill the shared name-to-set map and may use
 * the project info given at construction.
 */
package com.ixdaria.alrero;

import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.obc.core.ProjectInfo;

import java.util.HashMap;

/**
 * Looks up backup sets by name.
 */
public abstract class BackupSetLookup
{
	protected HashMap<String, BackupSet> backupSets = new HashMap<String, BackupSet>();

	protected ProjectInfo projectInfo;

	public BackupSetLookup(ProjectInfo projectInfo)
	{
		this.projectInfo = projectInfo;
	}

	public abstract BackupSet findBackupSet(String rgName);
}
