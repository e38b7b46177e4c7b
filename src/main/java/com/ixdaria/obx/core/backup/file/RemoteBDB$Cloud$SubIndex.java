/*
 * Adds no state or behaviour to RemoteBDB$Cloud. Its constructor passes parent, then indexKey
 * through backupInfoEnabled, to the superclass in the order received.
 */
package com.ixdaria.obx.core.backup.file;

import com.ixdaria.afc.cloud.obs.ProgressInfo;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obx.cxp.cloud.BackupSet;

/**
 * A sub-index that an index opens for one of its folders: it lives below the parent's index and
 * is uploaded and closed with it.
 */
class RemoteBDB$Cloud$SubIndex extends RemoteBDB$Cloud
{
	/**
	 * Any CloudException the superclass constructor throws reaches the caller unchanged; no
	 * argument is checked here.
	 */
	RemoteBDB$Cloud$SubIndex(RemoteBDB$Cloud owner, RemoteBDB$Cloud parent, String indexKey, ProjectInfo project, BackupSet backupSet, String destID, String homePath,
		BackupSetEvent event, String backupJobId, String jobType, String jobComment, com.ixdaria.afc.cloud.CloudSettings cloudConfig, ProgressInfo progressInfo,
		RemoteBDB$Cloud$ValidationLevel validationLevel, boolean uploadLogFiles, boolean indexCheckEnabled, boolean backupInfoEnabled)
		throws com.ixdaria.afc.bfs.cloud.CloudException
	{
		super(parent, indexKey, project, backupSet, destID, homePath, event, backupJobId, jobType, jobComment, cloudConfig, progressInfo, validationLevel,
			uploadLogFiles, indexCheckEnabled, backupInfoEnabled);
	}
}
