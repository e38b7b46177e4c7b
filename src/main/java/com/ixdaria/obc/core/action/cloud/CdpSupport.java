/*
 * Wraps a subclass's executeBackup so that every info, warning and error message raised on the
 * step's backup event is also written to the job's logger. run attaches a forwarding listener,
 * runs the step, then detaches the listener and flushes the logger, keeping this order even when
 * the step throws. The step's file is null until a subclass sets it, and getSpoolArea and fileOf
 * both return it.
 */
package com.ixdaria.obc.core.action.cloud;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.PoolTask;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.alrero.backupcmd.CommandJobBase;

import java.io.File;

/**
 * A step of a backup set run on the set's pool that runs a host tool for one destination (the
 * system backup of SystemBackupTask): it works on a file or folder of the host.
 */
public abstract class CdpSupport extends CommandJobBase implements PoolTask
{
	protected File file;
	protected final BackupSetType backupSetType;
	protected final CloudBackupSetCommand job;
	protected final AbstractDestination destination;

	public CdpSupport(BackupSetType backupSetType, String jobId, String jobType, BackupSetEvent event, String jobExecutor,
			CloudBackupSetCommand job, AbstractDestination destination)
	{
		// The base job is built from the set's context and the step's own event, so messages the
		// step fires go to that event first.
		super(backupSetType.getContext(), event);
		this.backupSetType = backupSetType;
		this.job = job;
		this.destination = destination;
		// the host helper the tool's privileges are switched through (its stand-in where the platform has none)
		if (privileges == null) privileges = new com.ixdaria.afc.util.RegistryReader();
	}

	/** The folder the step writes (its file). */
	public final File getSpoolArea()
	{
		return file;
	}

	/** Log lines of the step; the output listeners of its tool write through it too. */
	protected void logInfo(Object message)
	{
		super.logInfo(message);
	}

	/** The file or folder the step works on. */
	public final File fileOf()
	{
		return file;
	}

	protected abstract void executeBackup();

	/** The job was asked to stop. */
	protected final boolean isInterrupted()
	{
		return isRunning();
	}

	/** Runs the step; its log messages go to the job's log too, which the job's later steps read before they start. */
	public void run()
	{
		final com.alrero.backupcmd.JobLogger log = job.getLogger();
		com.ixdaria.afc.event.BackupSetEventAdapter toLog = new com.ixdaria.afc.event.BackupSetEventAdapter()
		{
			// Null messages are dropped rather than written as text.
			public void onLogInfo(Object message) { if (message != null) log.logInfo(message.toString()); }

			public void onLogWarn(Object message) { if (message != null) log.logWarn(message.toString()); }

			public void onLogError(Object message) { if (message != null) log.logError(message.toString()); }
		};
		backupEvent.addListener(toLog);
		try
		{
			executeBackup();
		}
		finally
		{
			// Removing the listener keeps later messages on the event out of this job's log, and
			// flushing writes out the step's lines before run returns.
			backupEvent.removeListener(toLog);
			log.flush();
		}
	}
}
