/*
 * Serves two shapes: a job log marker made of set id, job name and destination id, or a log line
 * made of a level and text.
 */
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

	/** A line of a job log: its level (first four letters: "info", "warn", "erro") and text. */
	public String level = "";
	public String text = "";

	public LogEntry(String level, String text)
	{
		// A log line gets empty strings for the marker fields, so toString gives "++".
		this("", "", "");
		this.level = level;
		this.text = text;
	}

	/**
	 * A marker keeps the level and text fields at "".
	 */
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
		// Rebuilds the marker name without ".log"; for example, set "s1", job "daily" and
		// destination "d2" give "s1+daily+d2".
		return setId + "+" + jobName + "+" + destinationId;
	}
}
