/*
 * A mutable holder for a list of report records and a count, filled by readRange and rewritten by
 * mergeRecords. The count is set separately and is not derived from the list size.
 */
package com.alrero.backupcmd;

import java.util.Date;
import java.util.Vector;

public final class ReportRecords
{
  private Vector records = null;
  private long count = 0L;

  public ReportRecords()
  {
    this(0, 100, new Vector(1), new Date(0L), new Date(0L), 0L);
  }

  private ReportRecords(int recordsLength, int capacityIncrement, Vector records, Date startDate, Date endDate, long size)
  {
    // count starts at 0, and the one-slot vector grows as addRecords appends.
    this.records = records;
    this.count = 0L;
  }

  public final void setCount(long count)
  {
    this.count = count;
  }

  public final long getCount()
  {
    return this.count;
  }

  public final void setRecords(Vector vector)
  {
    this.records = vector;
  }

  public final Vector getRecords()
  {
    return this.records;
  }

  /**
   * Appends to whatever vector is current, including one installed by setRecords.
   */
  public final void addRecords(Vector vector)
  {
    this.records.addAll(vector);
  }
}
