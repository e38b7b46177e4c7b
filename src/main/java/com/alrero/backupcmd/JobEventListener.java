/*
 * Maps each level of job event to the matching LogManager call, always with the category given at
 * construction.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.event.JobEvent;

/**
 * Writes the messages of a job into the activity log under the job's menu category; printed
 * progress lines are not logged.
 */
public class JobEventListener implements JobProgressListener
{
	private final LogManager manager;
	private final String category;
	/**
	 * Not final: a listener can be made before its job exists and given the job later through
	 * setJob.
	 */
	private JobHandle job;

	public JobEventListener(LogManager manager, String category)
	{
		this(manager, null, category);
	}

	public JobEventListener(LogManager manager, JobHandle job, String category)
	{
		this.manager = manager;
		this.job = job;
		this.category = category;
	}

	/**
	 * The job the messages belong to, known once it runs.
	 */
	public final void setJob(JobHandle job)
	{
		this.job = job;
	}

	public final JobHandle getJob()
	{
		return job;
	}

	private static String source(JobEvent e)
	{
		// A null source or content becomes an empty string, so the log never receives null;
		// anything else goes through String.valueOf.
		return e.getSource() == null ? "" : String.valueOf(e.getSource());
	}

	private static String text(JobEvent e)
	{
		return e.getContent() == null ? "" : String.valueOf(e.getContent());
	}

	public void infoEvent(JobEvent e)
	{
		manager.logInfo(source(e), category, text(e));
	}

	public void warnEvent(JobEvent e)
	{
		manager.logWarn(source(e), category, text(e));
	}

	public void errorEvent(JobEvent e)
	{
		manager.logError(source(e), category, text(e));
	}

	public void messageEvent(JobEvent e)
	{
	}
}
