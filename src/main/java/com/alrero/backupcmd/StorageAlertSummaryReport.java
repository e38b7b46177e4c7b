/*
 * The storage-alert summary report, stored under the name "StorageAlert". It parses log lines into
 * StorageAlertSummaryRecord objects and caches a new record for each reminder run.
 */
package com.alrero.backupcmd;

import com.ixdaria.obc.core.ObcRes;

import java.io.File;
import java.util.Date;

public final class StorageAlertSummaryReport extends AbstractSummaryReport
{
  private static ObcRes resources = ObcRes.INSTANCE;

  public StorageAlertSummaryReport(File parentFolder, BaseSettings log)
  {
    super(parentFolder, "StorageAlert", log);
  }

  protected final StatisticsRecord parseRecord(File file, String[] fields)
    throws RecordParseException
  {
    return new StorageAlertSummaryRecord(file, fields);
  }

  public final String getReportName()
  {
    return "StorageAlertSummary";
  }

  /**
   * The record is keyed by the run time as a decimal string, so the same run time replaces the
   * earlier cached record. This only caches it; flushExpired writes active cached records.
   */
  public final void writeRunRecord(long runTime)
  {
    synchronized (getCache())
    {
      StorageAlertSummaryRecord record = new StorageAlertSummaryRecord(getFile(), new Date(), runTime, log);
      getCache().put(Long.toString(runTime), record);
    }
  }

  static ObcRes getResources()
  {
    return resources;
  }
}
