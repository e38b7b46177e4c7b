/*
 * A RemoteBDB$Cloud subclass whose constructor takes a source index first. The other arguments go
 * to the superclass constructor.
 */
package com.ixdaria.obx.core.backup.file;

import com.ixdaria.afc.cloud.obs.ProgressInfo;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obx.cxp.cloud.BackupSet;

/**
 * A copy of an index opened in a folder of its own (the index's "migrate" folder) to be migrated,
 * beside the index it is made from (source).
 */
public class IndexMigration extends RemoteBDB$Cloud
{
	public IndexMigration(RemoteBDB$Cloud source, RemoteBDB$Cloud parent, String indexKey, ProjectInfo project, BackupSet backupSet, String destID, String homePath,
		BackupSetEvent event, String backupJobId, String jobType, String jobComment, com.ixdaria.afc.cloud.CloudSettings cloudConfig, ProgressInfo progressInfo,
		RemoteBDB$Cloud$ValidationLevel validationLevel, boolean uploadLogFiles, boolean indexCheckEnabled, boolean backupInfoEnabled)
		throws com.ixdaria.afc.bfs.cloud.CloudException
	{
		// From parent and index key through to the three flags, the arguments reach the superclass
		// in their given order. A CloudException thrown there leaves this constructor unchanged.
		super(parent, indexKey, project, backupSet, destID, homePath, event, backupJobId, jobType, jobComment, cloudConfig, progressInfo, validationLevel,
			uploadLogFiles, indexCheckEnabled, backupInfoEnabled);
	}
}
