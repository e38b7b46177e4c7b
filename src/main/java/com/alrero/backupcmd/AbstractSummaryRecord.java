/*
 * Keeps the run type and last run time of a report summary record and derives the record's key
 * from a date. getKey formats either the date given to setDate or, when none was set, the creation
 * time. hashCode depends only on the last run time.
 */
package com.alrero.backupcmd;

import java.io.File;
import java.util.Date;

/**
 * A record of a report's run history: the kind of run and the time of the run it stands for. Its
 * key is its time ("yyyy-MM-dd HH:mm:ss.SSS", so the day file is named by the first 10 characters).
 */
public abstract class AbstractSummaryRecord extends AbstractReportRecord
{
	protected String type = "";
	/**
	 * Holds -1 until a subclass sets a run time.
	 */
	protected long lastRunTime = -1L;
	private Date date = null;

	public final long getLastRunTime()
	{
		return lastRunTime;
	}

	public final String getType()
	{
		return type;
	}

	/**
	 * The folder the records of a report are kept in.
	 */
	protected final File getRecordFolder(File folder)
	{
		// Returns the folder unchanged, so records sit directly in it.
		return folder;
	}

	/**
	 * Files the record under another day than its creation.
	 */
	public final void setDate(Date date)
	{
		this.date = date;
	}

	public final String getKey()
	{
		// Calling setDate(null) falls back to the creation time again.
		Date d = date != null ? date : getCreateTime();
		return TimeUtil.format(d, "yyyy-MM-dd HH:mm:ss.SSS");
	}

	public int hashCode()
	{
		// Folds the 64-bit time into 32 bits by XOR-ing its halves; the default -1 gives 0.
		return (int) (lastRunTime ^ (lastRunTime >>> 32));
	}
}
