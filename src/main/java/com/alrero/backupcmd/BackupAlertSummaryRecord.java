/*
 * One run of the alert report, either parsed from a stored line or made fresh for the cache;
 * toFields writes the same two fields, in the same order, that the parsing constructor reads.
 */
package com.alrero.backupcmd;

import java.io.File;
import java.util.Date;

/**
 * One run of the backup error/warning report: the create time and the run time, in ms.
 */
public final class BackupAlertSummaryRecord extends AbstractSummaryRecord
{
	private File file;
	private Date createTime;
	private boolean active = false;
	private long timestamp = 0L;

	BackupAlertSummaryRecord(File file, String[] fields) throws RecordParseException
	{
		this.file = file;
		this.type = "BackupAlert";
		// Any fields beyond the first two are ignored.
		if (fields == null || fields.length < 2)
		{
			throw new RecordParseException("[BackupAlertSummaryRecord.parse] Too few fields in " + file.getAbsolutePath());
		}
		try
		{
			// Both fields are epoch milliseconds; a non-number in either becomes a parse error
			// that names the file.
			this.createTime = new Date(Long.parseLong(fields[0]));
			this.lastRunTime = Long.parseLong(fields[1]);
		}
		catch (NumberFormatException e)
		{
			throw new RecordParseException("[BackupAlertSummaryRecord.parse] " + file.getAbsolutePath() + ": " + e.getMessage());
		}
	}

	BackupAlertSummaryRecord(File folder, Date createTime, long runTime)
	{
		this.type = "BackupAlert";
		// A fresh record starts active and stamped with the current time, unlike a parsed one,
		// which stays inactive with timestamp 0.
		this.file = getRecordFolder(folder);
		this.createTime = createTime;
		this.lastRunTime = runTime;
		this.active = true;
		this.timestamp = System.currentTimeMillis();
	}

	public final File getFile() { return file; }

	public final Date getCreateTime() { return createTime; }

	public final boolean isActive() { return active; }

	public final void setActive(boolean active) { this.active = active; }

	public final long getTimestamp() { return timestamp; }

	public final String[] toFields()
	{
		return new String[] { Long.toString(createTime.getTime()), Long.toString(lastRunTime) };
	}

	public final boolean equals(Object o)
	{
		// Two records with the same run time are equal whatever their create times, which matches
		// the report using the run time as its cache key.
		return o instanceof BackupAlertSummaryRecord && ((BackupAlertSummaryRecord) o).lastRunTime == lastRunTime;
	}
}
