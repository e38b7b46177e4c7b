/*
 * A value object for a volume found low on space, holding type, name, total capacity and free
 * space, with a text form for logs.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.util.SizeFormatter;

public final class StorageVolume
{
  private String type = "";
  private String name = "";
  private long totalCapacity = 0L;
  private long freeSpace = 0L;

  public StorageVolume(String type, String name, long totalCapacity, long freeSpace)
  {
    this.type = type;
    this.name = name;
    this.totalCapacity = totalCapacity;
    this.freeSpace = freeSpace;
  }

  public final String getType()
  {
    return this.type;
  }

  public final String getName()
  {
    return this.name;
  }

  public final String toString()
  {
    // The percentage is rounded to a whole number, so 25 free of 200 gives 12.5, which rounds to
    // 13. A zero capacity gives NaN or infinity, which Math.round turns into 0 or
    // Integer.MAX_VALUE.
    return new StringBuffer().append("Type = ").append(this.type).append(", Name = ").append(this.name).append(", Total Capacity = ").append(SizeFormatter.format(this.totalCapacity)).append(", Free Space = ").append(SizeFormatter.format(this.freeSpace)).append(", Free Space Percentage = ").append(Math.round((float)this.freeSpace / (float)this.totalCapacity * 100.0F)).append("%").toString();
  }
}
