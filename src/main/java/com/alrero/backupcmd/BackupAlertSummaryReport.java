/*
 * Ties the summary history to alert records: parsing builds alert records, and saveRecord queues
 * new runs in the cache.
 */
package com.alrero.backupcmd;

import java.io.File;
import java.util.Date;

/**
 * Run history of the backup error/warning report ("BackupAlert" statistics).
 */
public final class BackupAlertSummaryReport extends AbstractSummaryReport
{
	public BackupAlertSummaryReport(File folder, BaseSettings log)
	{
		super(folder, "BackupAlert", log);
	}

	protected final StatisticsRecord parseRecord(File file, String[] fields) throws RecordParseException
	{
		return new BackupAlertSummaryRecord(file, fields);
	}

	public final String getReportName()
	{
		return "BackupAlertSummary";
	}

	/**
	 * Records a run; it is written with the next refresh.
	 */
	public final void saveRecord(long runTime)
	{
		synchronized (getCache())
		{
			// Keyed by run time, so saving the same run time twice keeps only the later record.
			getCache().put(Long.toString(runTime), new BackupAlertSummaryRecord(getFile(), new Date(), runTime));
		}
	}
}
