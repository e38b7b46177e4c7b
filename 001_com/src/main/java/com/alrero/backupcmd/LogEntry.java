package com.alrero.backupcmd;

/**
 * One job log marker of a backup set's log folder ("&lt;set id&gt;+&lt;job name&gt;+&lt;destination id&gt;.log"):
 * the job whose record a report still has to cover.
 */
public final class LogEntry
{
	private final String setId;
	private final String jobName;
	private final String destinationId;

	public LogEntry(String setId, String jobName, String destinationId)
	{
		this.setId = setId;
		this.jobName = jobName;
		this.destinationId = destinationId;
	}

	public final String getSetId()
	{
		return setId;
	}

	public final String getJobName()
	{
		return jobName;
	}

	public final String getDestinationId()
	{
		return destinationId;
	}

	public final String toString()
	{
		return setId + "+" + jobName + "+" + destinationId;
	}
}
