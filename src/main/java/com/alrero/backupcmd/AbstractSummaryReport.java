/*
 * Finds the latest run of a report and turns it into a wait before the next scheduled run. The
 * latest run is the largest run time among records still waiting in the cache and those read back
 * from the last 62 daily files. Subclasses supply the record parsing and put new records into the
 * cache under the same lock used here.
 */
package com.alrero.backupcmd;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

/**
 * The run history of a report service: when it last ran, and how long to wait for its next run
 * (at a time of day, a number of days after the last run). Runs are kept in the statistics day
 * files of the folder; new records wait in the cache until refresh writes them.
 */
public abstract class AbstractSummaryReport extends AbstractStatisticsReport
{
	/** How many days of files are searched for the last run. */
	private static final int HISTORY_DAYS = 62;

	protected AbstractSummaryReport(File folder, String name, BaseSettings log)
	{
		super(folder, name, log);
	}

	/**
	 * Writes the waiting records and drops the expired ones.
	 */
	public final void refresh()
	{
		flushExpired();
	}

	/**
	 * Time of the last run (ms), -1 when there was none.
	 */
	public final long getLastRunTime()
	{
		// -1 stays when neither the cache nor any day file holds a summary record.
		long last = -1L;
		synchronized (getCache())
		{
			// Cached records are counted as well, since they may not be in a day file yet; the
			// lock is the one saveRecord takes when it adds them.
			for (Iterator it = getCache().values().iterator(); it.hasNext();)
			{
				Object r = it.next();
				if (r instanceof AbstractSummaryRecord) last = Math.max(last, ((AbstractSummaryRecord) r).getLastRunTime());
			}
		}
		Date day = new Date();
		// Walks back one day at a time from today, so at most 62 files are opened; a missing file
		// or one that fails to read is skipped rather than ending the search.
		for (int i = 0; i < HISTORY_DAYS; i++, day = TimeUtil.addDays(day, -1))
		{
			File f = new File(getFile(), TimeUtil.format(day, "yyyy-MM-dd") + ".log");
			if (!f.isFile()) continue;
			Vector v = new Vector();
			try
			{
				readRecords(f, v, -1, Integer.MAX_VALUE, 0L, Long.MAX_VALUE);
			}
			catch (IOException e)
			{
				continue;
			}
			for (int j = 0; j < v.size(); j++)
			{
				if (v.get(j) instanceof AbstractSummaryRecord) last = Math.max(last, ((AbstractSummaryRecord) v.get(j)).getLastRunTime());
			}
		}
		return last;
	}

	/**
	 * Milliseconds until the next run at hour:minute, days days after the day of the last run
	 * (today's or the next hour:minute when there was no run); 0 when it is due.
	 */
	public final long calculateWaitTime(int hour, int minute, int days)
	{
		long now = System.currentTimeMillis();
		long last = getLastRunTime();
		Calendar cal = TimeUtil.newCalendar();
		// Example with no run: now 14:00, hour 9, minute 30 gives today 09:30, which has passed,
		// so tomorrow 09:30, a wait of 19.5 hours; days plays no part here.
		if (last < 0)
		{
			cal.setTimeInMillis(now);
			TimeUtil.setTimeOfDay(cal, hour, minute, 0, 0);
			if (cal.getTimeInMillis() < now) cal.add(Calendar.DAY_OF_MONTH, 1);
		}
		else
		{
			// Example: last run Monday 22:10, hour 2, minute 0, days 1 gives Tuesday 02:00; the
			// day of the last run counts, not its time.
			cal.setTimeInMillis(last);
			TimeUtil.setTimeOfDay(cal, hour, minute, 0, 0);
			cal.add(Calendar.DAY_OF_MONTH, days);
		}
		// A next run already in the past yields 0, meaning run now.
		return Math.max(0L, cal.getTimeInMillis() - now);
	}
}
