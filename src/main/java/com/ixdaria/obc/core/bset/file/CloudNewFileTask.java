/*
 * A cloud variant of the new-file task that adds no behavior of its own. Its constructor passes
 * every argument unchanged to NewFileTask, so all of the work is done there.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.bfs.cloud.CloudInfo;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.alrero.backupcmd.JobState;

/**
 *
 * New file task
 *
 */
public final class CloudNewFileTask extends NewFileTask
{
	public CloudNewFileTask(RequestGenerator gen, BackupFileLocal backupFile,
				  			CloudInfo cloudInfo, JobState jobState,
				  			RemoteBDB remoteInfo, CdpQueue cdpQueue)
	{
		super(gen, backupFile, cloudInfo, jobState, remoteInfo, cdpQueue);
	}
}
