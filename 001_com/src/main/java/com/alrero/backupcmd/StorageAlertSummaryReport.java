package com.alrero.backupcmd;

import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.ObcRes;

import java.io.File;
import java.util.Date;

/**
 * Run history for the storage reminder, kept under the "StorageAlert" statistics name.
 */
public final class StorageAlertSummaryReport extends AbstractSummaryReport
{
  private static ObcRes resources = ProjectInfo.getResources();

  public StorageAlertSummaryReport(File parentFolder, ActivityLog log)
  {
    super(parentFolder, "StorageAlert", log);
  }

  protected final StatisticsRecord parseRecord(File file, String[] fields)
    throws RecordParseException
  {
    return new StorageAlertSummaryRecord(file, fields);
  }

  public final String getStatisticsName()
  {
    return "StorageAlertSummary";
  }

  /**
   * Caches one record keyed by the run time as a decimal string; a second write with the same time
   * replaces the first.
   */
  public final void writeRunRecord(long runTime)
  {
    synchronized (getRecordCache())
    {
      StorageAlertSummaryRecord record = new StorageAlertSummaryRecord(getStatisticsFolder(), new Date(), runTime, log);
      getRecordCache().put(Long.toString(runTime), record);
    }
  }

  static ObcRes getResources()
  {
    return resources;
  }
}
