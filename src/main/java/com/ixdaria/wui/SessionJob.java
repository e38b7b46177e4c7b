/*
 * run picks the job from the thread name, stores it both in the shared ActionFactory slot and in
 * job, then starts it and waits for it; an interrupt of the session is passed on to the job.
 */
package com.ixdaria.wui;

/**
 * A job that a web UI session starts by name (the thread's name): "backupSet" runs the backup set
 * sourceId to the destinations targetId (blank: all) with the backup type in options, flag
 * enabling the clean-up; "integrityCheck" checks the set sourceId on the destination targetId,
 * flag checking the data too. The job goes into its own slot of ActionFactory (so a login is
 * refused while it runs) and the session job lasts as long as it. Any other name is an invalid job
 * type: the session job ends at once.
 */
public class SessionJob extends Thread
{
	protected final String sourceId;
	protected final String targetId;
	protected final String options;
	protected final boolean flag;
	protected long startTime;
	protected Thread job;

	public SessionJob(String jobName, String sourceId, String targetId, String options, boolean flag)
	{
		// A null name becomes "", which matches no job type and ends as invalid.
		super(jobName == null ? "" : jobName);
		this.sourceId = sourceId;
		// Null becomes the blank target, meaning every destination.
		this.targetId = targetId == null ? "" : targetId;
		this.options = options;
		this.flag = flag;
	}

	@Override
	public void run()
	{
		// Set when run begins, so getStartTime returns 0 until the thread has run.
		startTime = System.currentTimeMillis();
		if ("backupSet".equals(getName()))
		{
			// Same lock as StartBackupSetAction, so the two cannot both create a backup set job at
			// once.
			synchronized (ActionFactory.class)
			{
				// Only a TERMINATED job frees the slot: a job created but not yet started (state
				// NEW) still blocks a new one.
				if (ActionFactory.backupSetJob != null && ActionFactory.backupSetJob.getState() != Thread.State.TERMINATED)
				{
					System.err.println("Job already running: " + getName());
					return;
				}
				// The options string goes in as the backup type; slot and job both point at the
				// new job before the lock is released.
				job = ActionFactory.backupSetJob = new BackupSetJob(sourceId, "", options, "", targetId, flag, DebugFlags.debug, 0);
			}
		}
		else if ("integrityCheck".equals(getName()))
		{
			job = ActionFactory.integrityCheckJob = new IntegrityCheckJob(sourceId, targetId, flag, false);
		}
		else
		{
			System.err.println(ActionFactory.errorMessages.get(-15) + ": " + getName());
			return;
		}
		job.start();
		try
		{
			// The session thread lives exactly as long as the job.
			job.join();
		}
		catch (InterruptedException e)
		{
			// The session ends without waiting for the job to stop.
			job.interrupt();
		}
	}

	public long getStartTime()
	{
		return startTime;
	}

	/** The job the session started (null before it starts, or for an invalid job type). */
	public Thread getJob()
	{
		return job;
	}
}
