/*
 * Wraps one job's stored properties and parses them on every call, so each getter reflects the
 * current contents of the shared Properties object. Missing or malformed values fall back to empty
 * strings, zero numbers, all-zero stats or a null status.
 */
package com.alrero.backupcmd;

import java.util.Properties;

/**
 * The record of one job of a backup set on one destination, as the job records store keeps it
 * (one properties file per job): what ran, when, with which outcome and the file counts and sizes
 * it moved (compressed+original+count per kind of change).
 */
public final class BackupRecord
{
	/** Jobs that ended longer ago than this are no longer reported (31 days). */
	static final long OBSOLETE_AGE = 31L * 24 * 3600 * 1000;

	private final Properties values;

	BackupRecord(Properties values)
	{
		// The properties are kept as given, so later changes to them show through the getters and
		// through getValues.
		this.values = values;
	}

	Properties getValues()
	{
		return values;
	}

	private String get(String name)
	{
		// A missing key reads as "", which the parsers below treat as absent.
		return values.getProperty(name, "");
	}

	private long getLong(String name)
	{
		try
		{
			return Long.parseLong(get(name));
		}
		catch (NumberFormatException e)
		{
			// Missing or non-numeric values read as 0, which isObsolete treats as having no end
			// time.
			return 0L;
		}
	}

	private CompressionStats getStats(String name)
	{
		String s = get(name);
		// No stored value gives all-zero stats instead of a parse.
		if (s.length() == 0) return new CompressionStats(0L, 0L, 0L);
		return AbstractReportRecord.parseStats(s);
	}

	public final String getSetId() { return get("setId"); }

	public final String getSetName() { return get("setName"); }

	public final String getType() { return get("type"); }

	public final String getJobName() { return get("jobName"); }

	/** The kind of job (e.g. "DELTA_MERGE", "MISSED"). */
	public final String getKind() { return get("kind"); }

	public final long getStartTime() { return getLong("startTime"); }

	public final long getEndTime() { return getLong("endTime"); }

	public final String getDestinationId() { return get("destinationId"); }

	public final String getDestinationName() { return get("destinationName"); }

	public final String getDestinationType() { return get("destinationType"); }

	public final CompressionStats getNewFileStats() { return getStats("newFiles"); }

	public final CompressionStats getUpdateFileStats() { return getStats("updatedFiles"); }

	public final CompressionStats getUpdatePermissionStats() { return getStats("updatedPermissions"); }

	public final CompressionStats getDeleteFileStats() { return getStats("deletedFiles"); }

	public final CompressionStats getMoveFileStats() { return getStats("movedFiles"); }

	/** The outcome; null when the stored value is none of JobStatus. */
	public final JobStatus getStatus()
	{
		try
		{
			// valueOf needs the exact constant name, case included; "" or any other text gives
			// null.
			return JobStatus.valueOf(get("status"));
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
	}

	public final boolean isSuccessful()
	{
		return getStatus() == JobStatus.SUCCESS;
	}

	public final boolean isInProgress()
	{
		JobStatus s = getStatus();
		return s == JobStatus.RUNNING || s == JobStatus.STOPPING;
	}

	/** The job ended more than 31 days ago. */
	public final boolean isObsolete()
	{
		long end = getEndTime();
		// A running or stopping job, or one with no end time, never counts as obsolete.
		return !isInProgress() && end > 0 && TimeUtil.isExpired(end, OBSOLETE_AGE);
	}

	public final String toString()
	{
		// Shows the raw status text, so an unknown status still appears.
		return getSetId() + "/" + getJobName() + "/" + getDestinationId() + " " + get("status");
	}
}
