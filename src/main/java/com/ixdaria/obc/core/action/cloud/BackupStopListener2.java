package com.ixdaria.obc.core.action.cloud;

import com.alrero.backupcmd.JobStatus;

/**
 * Backup stopping - stand-alone listener class.
 */
final class BackupStopListener2 extends com.ixdaria.afc.event.BackupSetEventAdapter
{
	/**
	 * Every handler forwards to the owner with STOPPED; only the message key differs.
	 */
	private final EventDrivenBackupTask owner;

	BackupStopListener2(EventDrivenBackupTask owner)
	{
		super();
		this.owner = owner;
	}

	/**
	 * Handlers are synchronized on this listener, so stop events arriving together are applied one
	 * after another.
	 */
	public final synchronized void onStopByUser()
	{
		// Backup stopped by the user
		EventDrivenBackupTask.changeState(this.owner, JobStatus.STOPPED, "BS_STOP_BY_USER");
	}

	public final synchronized void onQuotaExceeded(com.ixdaria.afc.event.EventDetail quotaExceededEvent)
	{
		// Backup stopped because the quota has been exceeded
		EventDrivenBackupTask.changeState(this.owner, JobStatus.STOPPED, "BS_STOP_BY_QUOTA_EXCEEDED");
	}

	public final synchronized void onStopByScheduler()
	{
		// Backup stopped by the scheduler
		EventDrivenBackupTask.changeState(this.owner, JobStatus.STOPPED, "BS_STOP_BY_SCHEDULER");
	}

	public final synchronized void onStillRunning(com.ixdaria.afc.event.EventDetail previousJobRunningEvent)
	{
		// Backup stopped because a job is still running
		EventDrivenBackupTask.changeState(this.owner, JobStatus.STOPPED, "BS_STILL_RUNNING");
	}
}
