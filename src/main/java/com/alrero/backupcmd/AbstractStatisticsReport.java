/*
 * Reads and caches statistics records kept in per-day log files under a "statistics" subfolder of
 * a backup set folder. getRecord looks a key up in a cache; on a miss it reads that day's log
 * through readDate and readRange, which load each day file with the inherited readRecords.
 * mergeRecords then collapses equal records into the newest one. flushExpired writes still-active
 * cached records with the inherited writeRecord, marks them inactive, and drops inactive ones
 * after three days. The reading methods lock the report, and cache access locks the cache object.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.util.CalendarUtil;
import com.ixdaria.obc.core.ObcRes;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public abstract class AbstractStatisticsReport extends RecordLogFile
{
  protected RecordCache pendingCache = new LruRecordCache(200);

  /**
   * This is the cache that getCache exposes and flushExpired scans, created with a capacity
   * argument of 200.
   */
  protected RecordCache recordCache = new LruRecordCache(200);

  private File statisticsFile = null;

  protected BaseSettings log = null;

  private static ObcRes resources = ObcRes.INSTANCE;

  public AbstractStatisticsReport(File backupSetFolder, String fileName, BaseSettings log)
  {
    super(60000L, 1024, "UTF-8", null);
    // The report directory is backupSetFolder/statistics/fileName, and readRange builds the day
    // file names inside it.
    this.statisticsFile = new File(new File(backupSetFolder, "statistics"), fileName);
    this.log = log;
  }

  public final File getFile()
  {
    return this.statisticsFile;
  }

  public final RecordCache getCache()
  {
    return this.recordCache;
  }

  public abstract String getReportName();

  private synchronized void readDate(Date date, ReportRecords records)
    throws IOException
  {
    readRange(date, date, records);
  }

  private synchronized void readRange(Date start, Date end, ReportRecords records)
    throws IOException
  {
    // total adds up the counts returned by readRecords over all days; mergeRecords later subtracts
    // one per duplicate.
    int total = 0;
    if (start.after(end))
    {
      throw new IOException(new StringBuffer().append("[").append(getReportName()).append(".read]").append(resources.getMessage("REPORT_START_DATE_ERROR")).toString());
    }

    // start is widened back to midnight and end forward to 23:59:59.999. A single date therefore
    // covers its whole day, and readDate makes exactly one pass of the loop.
    Calendar calendar1 = CalendarUtil.newCalendar();
    calendar1.setTime(start);
    TimeUtil.setTimeOfDay(calendar1, 0, 0, 0, 0);
    start = calendar1.getTime();

    Calendar calendar2 = CalendarUtil.newCalendar();
    calendar2.setTime(end);
    TimeUtil.setTimeOfDay(calendar2, 23, 59, 59, 999);
    end = calendar2.getTime();

    Date curDate = start;

    // one log file per day, named yyyy-MM-dd.log
    while (curDate.getTime() < end.getTime())
    {
      File logFile = null;

      Calendar tempCal = CalendarUtil.newCalendar();
      tempCal.setTime(curDate);
      // Calendar fields 1, 2 and 5 are YEAR, MONTH (zero-based, hence the +1) and DAY_OF_MONTH.
      // Month and day are zero-padded, so month 3, day 7 gives yyyy-03-07.log.
      int year = tempCal.get(1);
      int month = tempCal.get(2) + 1;
      int day = tempCal.get(5);

      logFile = new File(new StringBuffer().append(this.statisticsFile.getAbsolutePath()).append(File.separator).append(Integer.toString(year)).append("-").append(month < 10 ? "0" : "").append(Integer.toString(month)).append("-").append(day < 10 ? "0" : "").append(Integer.toString(day)).append(".log").toString());

      // Each day's records go into a fresh vector that is appended to records, while the count
      // readRecords returns is added to total.
      Vector fileRecords = new Vector(256, 256);

      total += readRecords(logFile, fileRecords, -1, Integer.MAX_VALUE, start.getTime(), Long.MAX_VALUE);

      records.addRecords(fileRecords);

      curDate = TimeUtil.addDays(curDate, 1);
    }

    records.setCount(total);

    mergeRecords(records);
  }

  /**
   * Keeps one record per group of equal records, using the record classes' equals through indexOf.
   * When a later record equals one already kept, whichever has the later create time takes that
   * position, and count drops by one. For example, three records where two are equal leave count
   * at 2. The scan is quadratic in the number of records.
   */
  private static void mergeRecords(ReportRecords records)
  {
    Vector mergedRecords = new Vector(256, 256);
    long count = records.getCount();

    Iterator i = records.getRecords().iterator();

    while (i.hasNext())
    {
      AbstractReportRecord rec = (AbstractReportRecord)i.next();
      int index = mergedRecords.indexOf(rec);
      if (index < 0)
      {
        mergedRecords.add(rec);
      }
      else
      {
        count -= 1L;
        AbstractReportRecord r = (AbstractReportRecord)mergedRecords.get(index);
        if (r.getCreateTime().before(rec.getCreateTime()))
        {
          mergedRecords.remove(index);
          mergedRecords.add(index, rec);
        }
      }
    }

    records.setCount(count);
    records.setRecords(mergedRecords);
  }

  /**
   * Returns null when cache is null or the key is absent from that date's log. On a miss it reads
   * the whole day, caches only the first record whose key matches, and returns it. Other code
   * locking this cache waits during the file read.
   */
  protected final AbstractReportRecord getRecord(RecordCache cache, String key, Date date)
    throws IOException
  {
    if (cache == null)
    {
      return null;
    }

    AbstractReportRecord record = null;

    synchronized (cache)
    {
      Object v = cache.get(key);
      if (v == null)
      {
        ReportRecords records = new ReportRecords();
        readDate(date, records);

        Vector recordList = records.getRecords();
        Iterator it = recordList.iterator();
        while (it.hasNext())
        {
          record = (AbstractReportRecord)it.next();
          if (!record.getKey().equals(key))
            continue;
          cache.put(key, record);
          return record;
        }

        return null;
      }
      return (AbstractReportRecord)v;
    }
  }

  /**
   * A record takes two calls to leave the cache. First, an active record is written, marked
   * inactive and kept. On a later call, once TimeUtil.isExpired finds its timestamp older than
   * 259200000 ms (three days), it is removed through the iterator so the iteration can continue.
   */
  public final void flushExpired()
  {
    synchronized (this.recordCache)
    {
      Iterator i = this.recordCache.entrySet().iterator();
      while (i.hasNext())
      {
        Map.Entry entry = (Map.Entry)i.next();
        String key = (String)entry.getKey();

        AbstractReportRecord record = (AbstractReportRecord)entry.getValue();

        if (record.isActive())
        {
          if (DebugSettings.debug)
          {
            this.log.debug(new StringBuffer().append(getReportName()).append(".preFlush").toString(), new StringBuffer().append("Remove record '").append(key).append("' after end ").append(getReportName()).append(".").toString());
          }

          writeRecord(record);
          record.setActive(false);
          continue;
        }

        if (!TimeUtil.isExpired(record.getTimestamp(), 259200000L))
          continue;
        if (DebugSettings.debug)
        {
          this.log.debug(new StringBuffer().append(getReportName()).append(".preFlush").toString(), new StringBuffer().append("Remove record ").append(key).append(" after timeout.").toString());
        }

        i.remove();
      }
    }
  }
}
