/*
 * Base for statistics records. Subclasses supply the active flag, timestamp, date and key. The
 * static helpers map a key to its daily log file and convert compression statistics to and from a
 * plus-separated text tuple.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.util.StringUtil;

import java.io.File;
import java.util.Date;

public abstract class AbstractReportRecord
  implements StatisticsRecord
{
  public abstract boolean isActive();

  public abstract long getTimestamp();

  public abstract void setActive(boolean active);

  public abstract void setDate(Date date);

  public abstract String getKey();

  protected static File logFileFor(File parentFolder, String key)
  {
    // The file name is the key's first ten characters plus ".log", placed directly in
    // parentFolder. A key shorter than ten characters throws StringIndexOutOfBoundsException.
    String fileName = new StringBuffer().append(parentFolder.getAbsolutePath()).append(File.separator).append(key.substring(0, 10)).append(".log").toString();
    return new File(fileName);
  }

  protected static CompressionStats parseStats(String tuple)
  {
    // Expects at least three numeric fields in the order compressed, original, file count, which
    // is the order formatStats writes. For example, "10+40+2" gives compressed 10, original 40 and
    // 2 files; fewer fields or non-numeric text throws.
    String[] fields = StringUtil.split(tuple, "+");
    return new CompressionStats(Long.parseLong(fields[0]), Long.parseLong(fields[1]), Long.parseLong(fields[2]));
  }

  protected static String formatStats(CompressionStats stats)
  {
    return new StringBuffer().append(stats.getCompressedSize()).append("+").append(stats.getOriginalSize()).append("+").append(stats.getFileCount()).toString();
  }
}
