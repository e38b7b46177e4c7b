/*
 * Handles stop notifications for a running system backup. Each of the four handlers passes the
 * owning SystemBackupTask to a static helper, which moves it into JobStatus.STOPPED with its own
 * message key, and then calls CommandJobBase.stopJob.
 */
package com.ixdaria.obc.core.action.cloud;

import com.alrero.backupcmd.EventListenerBase;
import com.ixdaria.afc.event.MessageEvent;
import com.alrero.backupcmd.CommandJobBase;
import com.alrero.backupcmd.JobStatus;

/*
 * Moves the system backup task into the stopped state when the job is stopped.
 */
final class BackupStopListener extends EventListenerBase
{
	private final SystemBackupTask	task;

	BackupStopListener(SystemBackupTask task)
	{
		super();
		this.task = task;
	}

	public synchronized final void onUserStop()
	{
		// The task changes state before stopJob is called, so it already holds STOPPED and the
		// reason key when the job is halted.
		SystemBackupTask.stopByUser(task, JobStatus.STOPPED, "BS_STOP_BY_USER");
		CommandJobBase.stopJob();
	}

	public synchronized final void onQuotaExceeded(MessageEvent messageEvent)
	{
		SystemBackupTask.stopByQuota(task, JobStatus.STOPPED, "BS_STOP_BY_QUOTA_EXCEEDED");
		CommandJobBase.stopJob();
	}

	public synchronized final void onScheduledStop()
	{
		SystemBackupTask.stopByScheduler(task, JobStatus.STOPPED, "BS_STOP_BY_SCHEDULER");
		CommandJobBase.stopJob();
	}

	public synchronized final void onStillRunning(MessageEvent messageEvent)
	{
		// The still-running notice also ends in STOPPED and a stopped job. Only its message key
		// sets it apart.
		SystemBackupTask.stillRunning(task, JobStatus.STOPPED, "BS_STILL_RUNNING");
		CommandJobBase.stopJob();
	}

}
