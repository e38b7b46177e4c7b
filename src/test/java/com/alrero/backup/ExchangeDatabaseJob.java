/*
 * Wraps an ExchangeDatabaseBackup built for one destination, so a test can either run the whole
 * command or drive its per-destination job step by step without the checks that run first. The
 * backup type is kept in a field because runBehindLicenceCheck must pass it to startBackup itself.
 */
package com.alrero.backup;

import com.alrero.backupcmd.JobState;
import com.alrero.backupcmd.JobStatus;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.profile.BackupSetType;

import java.util.List;

/** Test helper: the Exchange database command (ExchangeDatabaseBackup) on one destination of a set, with the set's handler. */
public final class ExchangeDatabaseJob
{
	private final ExchangeDatabaseBackup cmd;
	private final String type;

	public ExchangeDatabaseJob(BackupSetType set, BackupSetEvent event, String job, String type, String destId) throws Exception
	{
		this.type = type;
		cmd = new ExchangeDatabaseBackup(set.createHandler(), set, "", type, event, job, new BackupJobConfig(List.of(destId), true, new JobState(job)),
			set.getDestination(destId));
	}

	/** The command as it runs: the backup type, then the destination's job (its licence check first). */
	public JobStatus run()
	{
		cmd.run();
		return cmd.getResult();
	}

	/** The destination's job entered just behind its destination and licence checks. */
	public JobStatus runBehindLicenceCheck()
	{
		BackupCmd.Job job = cmd.job;
		try
		{
			// The steps run in the job's order: initialize, load the remote database with an empty
			// argument, build the engine, then start and end the backup.
			job.initialize();
			job.loadRemoteDatabase("");
			job.createBackupEngine();
			job.startBackup(type);
			job.endBackup();
		}
		finally
		{
			// Runs even when a step throws: the event is finished first, then the job is
			// uninitialized and cleaned up, and only then is its result read.
			job.finishBackupEvent();
			job.uninitialize();
			job.cleanup();
		}
		return job.getResult();
	}
}
