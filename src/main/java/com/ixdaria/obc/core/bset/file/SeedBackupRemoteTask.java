/*
 * Seed task that always runs with overwrite set. While its parent is an idle
 * PendingBackupGenerator, it turns reported errors into info events.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.bfs.cloud.CloudManager;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.alrero.backupcmd.JobState;
import com.alrero.backupcmd.ResourceSource;

public final class SeedBackupRemoteTask extends SeedBackupTask
{

	public SeedBackupRemoteTask(RequestGenerator parent, BackupFileLocal bfl, CloudManager cloudManager, MAPIExMessageBackupManager mapiExManager, JobState jobState, ResourceSource resourceSource)
	{
		super(parent, bfl, cloudManager, mapiExManager, jobState, resourceSource);
		// Set in the constructor, so every run of this task overwrites.
		setOverwrite();
	}
	
	
	protected final void reportError(Object localMessage, Object serverMessage)
	{
        // With any other generator, or a busy one, the parent's error reporting applies.
        if( super.taskParams instanceof PendingBackupGenerator &&
            ( ( PendingBackupGenerator ) super.taskParams ).isIdle() )
        {
            super.eventSink.fireLogLocalInfoEvent(String.valueOf(localMessage));
            super.eventSink.fireLogInfoEvent(serverMessage);
        }
        else
        {
            super.reportError(localMessage, serverMessage); 
        }
	}
}
