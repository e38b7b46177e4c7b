/*
 * Runs as a seed backup task that always overwrites, and in a MAPI context reports problems as
 * info events instead of errors.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.bfs.cloud.CloudInfo;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.alrero.backupcmd.JobState;
import com.alrero.backupcmd.ResourceSource;

/**
 * File task that logs info events directly when running in a MAPI backup context.
 */
public final class NewMapiFileTask extends SeedBackupTask
{
	public NewMapiFileTask(RequestGenerator context, BackupFileLocal localFile, CloudInfo cloudOps, MAPIExMessageBackupManager exManager
			, JobState nSeq, ResourceSource callback)
	{
		super(context, localFile, cloudOps, exManager, nSeq, callback);
		setOverwrite();
	}

	protected final void reportError(Object localInfo, Object remoteInfo)
	{
		// The instanceof test guards the cast, so any other kind of taskParams falls back to the
		// inherited error reporting.
		if(taskParams instanceof RequestGenerator && ((RequestGenerator)taskParams).isMapi())
		{
			// String.valueOf logs a null localInfo as "null" instead of throwing.
			eventSink.fireLogLocalInfoEvent(String.valueOf(localInfo));
			eventSink.fireLogInfoEvent(remoteInfo);
		}
		else
		{
			super.reportError(localInfo, remoteInfo);			
		}
	}
}
