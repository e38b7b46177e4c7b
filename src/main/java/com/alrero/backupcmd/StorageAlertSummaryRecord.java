/*
 * A summary record of one storage-alert run, holding when the record was created and the run time.
 * The package-private constructor parses an existing two-field line. The public one builds a new
 * active record stamped with the current time, which StorageAlertSummaryReport caches. toFields
 * turns a record back into the two fields, and two records are equal when their run times match.
 */
package com.alrero.backupcmd;

import java.io.File;
import java.util.Date;

public final class StorageAlertSummaryRecord extends AbstractSummaryRecord
{
  private File file = null;
  private Date createTime = null;
  private boolean active = false;
  private long timestamp = 0L;

  /**
   * fields[0] is the create time and fields[1] the last run time, both in epoch milliseconds,
   * mirroring toFields. Extra fields are ignored, and parsed records start inactive with timestamp
   * 0. For example, {"1000","2000"} gives createTime at 1000 ms and lastRunTime 2000.
   */
  StorageAlertSummaryRecord(File file, String[] fields)
    throws RecordParseException
  {
    this.file = file;
    this.type = "StorageAlert";

    if (fields == null)
    {
      throw new RecordParseException(new StringBuffer().append("[StorageAlertSummaryRecord.parse]").append(StorageAlertSummaryReport.getResources().getMessage("REPORT_PARSE_LINE_NULL", file.getAbsolutePath())).toString());
    }

    if (fields.length < 2)
    {
      throw new RecordParseException(new StringBuffer().append("[StorageAlertSummaryRecord.parse]").append(StorageAlertSummaryReport.getResources().getMessage("REPORT_COLUMNS_LESS_ERROR", file.getAbsolutePath())).toString());
    }

    // Any failure while converting, such as NumberFormatException, becomes a RecordParseException
    // carrying the file path and the cause's message.
    try
    {
      this.createTime = new Date(Long.parseLong(fields[0]));
      this.lastRunTime = Long.parseLong(fields[1]);
    }
    catch (Exception e)
    {
      throw new RecordParseException(new StringBuffer().append("[StorageAlertSummaryRecord.parse]").append(StorageAlertSummaryReport.getResources().getMessage("REPORT_UNKNOWN_ERROR", file.getAbsolutePath(), e.getMessage())).toString());
    }
  }

  public StorageAlertSummaryRecord(File folder, Date createTime, long lastAlertTime, BaseSettings log)
  {
    type = "StorageAlert";
    // The stored file comes from getRecordFolder(folder) rather than folder itself, and timestamp
    // is set to the current time so getTimestamp reports when this record was made.
    this.file = getRecordFolder(folder);
    this.createTime = createTime;
    this.lastRunTime = lastAlertTime;
    this.active = true;
    this.timestamp = System.currentTimeMillis();
  }

  public final File getFile()
  {
    return this.file;
  }

  public final Date getCreateTime()
  {
    return this.createTime;
  }

  public final boolean isActive()
  {
    return this.active;
  }

  // always clears the flag, whatever is passed
  public final void setActive(boolean yes)
  {
    this.active = false;
  }

  public final long getTimestamp()
  {
    return this.timestamp;
  }

  /**
   * The create time comes first and the run time second, the order the parsing constructor reads.
   */
  public final String[] toFields()
  {
    return new String[] { Long.toString(this.createTime.getTime()), Long.toString(this.lastRunTime) };
  }

  /**
   * Only lastRunTime is compared, so two records with the same run time count as duplicates
   * whatever their create times.
   */
  public final boolean equals(Object o)
  {
    if (!(o instanceof StorageAlertSummaryRecord))
      return false;
    StorageAlertSummaryRecord other = (StorageAlertSummaryRecord)o;
    return this.lastRunTime == other.lastRunTime;
  }

  public final String toString()
  {
    return new StringBuffer().append("Create Log Time = ").append(TimeUtil.formatDateTime(this.createTime)).append(", Last Run = ").append(TimeUtil.formatTime(this.lastRunTime)).append(" (").append(this.lastRunTime).append(")").toString();
  }
}
