package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.bfs.cloud.CloudOperations;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.alrero.backup.FileCallback;
import com.alrero.backup.Sequence;

/**
 * File task that logs info events directly when running in a MAPI backup context.
 */
public final class NewMapiFileTask extends BaseFileTask
{
	public NewMapiFileTask(TaskContext context, BackupFileLocal localFile, CloudOperations cloudOps, MAPIExMessageBackupManager exManager
			, Sequence nSeq, FileCallback callback)
	{
		super(context, localFile, cloudOps, exManager, nSeq, callback);
		// Runs after the base constructor has finished.
		initialize();
	}

	protected final void logInfo(Object localInfo, Object remoteInfo)
	{
		// In an active MAPI context both events are fired directly. Any other context keeps the
		// base logging.
		if(context instanceof MapiBackupContext && ((MapiBackupContext)context).isMapi())
		{
			eventLogger.fireLogLocalInfoEvent(localInfo);
			eventLogger.fireLogInfoEvent(remoteInfo);
		}
		else
		{
			super.logInfo(localInfo, remoteInfo);			
		}
	}
}
