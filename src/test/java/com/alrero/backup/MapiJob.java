package com.alrero.backup;

import com.alrero.backupcmd.JobState;
import com.alrero.backupcmd.JobStatus;
import com.alrero.backupcmd.MapiBackupCmd;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.profile.BackupSetType;

import java.util.List;

/** Test helper: 002's MAPI command (MapiExchangeBackupCmd) on one destination of a set, on the manager of the set's handler, entered just behind its licence check. */
public final class MapiJob
{
	public static JobStatus runBehindLicenceCheck(BackupSetType set, BackupSetEvent event, String job, String destId) throws Exception
	{
		MapiExchangeBackupCmd cmd = new MapiExchangeBackupCmd(set, "", event, job, new BackupJobConfig(List.of(destId), true, new JobState(job)),
			set.getDestination(destId), ((MapiBackupCmd) set.createHandler()).getBackupManager());
		try
		{
			cmd.initialize();
			cmd.startSession();
			cmd.loadRemoteDatabase("");
			cmd.createBackupEngine();
			cmd.startBackup(cmd.backupType);
			cmd.endBackup();
		}
		finally
		{
			cmd.finishBackupEvent();
			cmd.endSession();
			cmd.uninitialize();
			cmd.cleanupDestinations();
			cmd.cleanup();
		}
		return cmd.getResult();
	}
}
