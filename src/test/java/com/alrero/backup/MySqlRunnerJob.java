/*
 * Wraps a MySqlBackupRunner built for one destination and keeps the arguments it was built with,
 * so the database and log commands can be built by hand from the same values. run goes through the
 * runner itself. runBehindLicenceCheck chains the two commands over one spool folder.
 */
package com.alrero.backup;

import com.alrero.backupcmd.JobState;
import com.alrero.backupcmd.JobStatus;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.PathUtil;
import com.ixdaria.obc.core.bset.file.FileAccessor;
import com.ixdaria.obc.core.profile.BackupSetType;

import java.io.File;
import java.util.List;

/** Test helper: the MySQL job (MySqlBackupRunner and its two commands) on one destination of a set. */
public final class MySqlRunnerJob
{
	private final MySqlBackupRunner runner;
	private final FileAccessor connection;
	private final BackupSetType set;
	private final BackupSetEvent event;
	private final String job;
	private final String destId;

	public MySqlRunnerJob(FileAccessor connection, BackupSetType set, BackupSetEvent event, String job, String destId) throws Exception
	{
		this.connection = connection;
		this.set = set;
		this.event = event;
		this.job = job;
		this.destId = destId;
		runner = new MySqlBackupRunner(connection, set, "", "", event, job, new BackupJobConfig(List.of(destId), true, new JobState(job)),
			set.getDestination(destId));
	}

	/** The job as the runner runs it: the database step (its licence check first), then the log step. */
	public void run()
	{
		runner.run();
	}

	/** The database step entered just behind its licence check, then the log step; the log step's result. */
	public JobStatus runBehindLicenceCheck() throws Exception
	{
		MySqlDatabaseBackupCmd database = new MySqlDatabaseBackupCmd(runner, connection, set, "", "DATABASE", event, job, set.getDestination(destId));
		File spool = database.getSpoolDir();
		// Empties the spool folder and recreates it, so files left by an earlier run are not
		// picked up by the log step.
		PathUtil.delete(spool);
		spool.mkdirs();
		database.backupDatabase();
		// The log step is handed the database step's spool folder. Only the log step's result is
		// returned; a failure of backupDatabase shows up only as an exception.
		MySqlLogBackupCmd log = new MySqlLogBackupCmd(runner, set, "", "DATABASE", event, job, spool, set.getDestination(destId));
		log.run();
		return log.getResult();
	}
}
