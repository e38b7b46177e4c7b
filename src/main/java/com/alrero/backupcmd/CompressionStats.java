/*
 * Holds running totals of compressed size, original size and file count. add accumulates more, and
 * the getters feed AbstractReportRecord.formatStats.
 */
package com.alrero.backupcmd;

public final class CompressionStats
{
  private long compressedSize = 0L;
  private long originalSize = 0L;
  private long fileCount = 0L;

  public CompressionStats()
  {
    this(0L, 0L, 0L);
  }

  public CompressionStats(long compressedSize, long originalSize, long fileCount)
  {
    this.compressedSize = compressedSize;
    this.originalSize = originalSize;
    this.fileCount = fileCount;
  }

  public final long getCompressedSize()
  {
    return this.compressedSize;
  }

  public final long getOriginalSize()
  {
    return this.originalSize;
  }

  public final long getFileCount()
  {
    return this.fileCount;
  }

  /**
   * add takes fileCount first, unlike the constructor, which takes compressedSize first. For
   * example, add(1, 10, 40) on an empty instance gives 10 compressed, 40 original and 1 file.
   */
  public final void add(long fileCount, long compressedSize, long originalSize)
  {
    this.compressedSize += compressedSize;
    this.originalSize += originalSize;
    this.fileCount += fileCount;
  }

  public final String toString()
  {
    return new StringBuffer().append("Compressed Size = ").append(this.compressedSize).append(", Original Size = ").append(this.originalSize).append(", Number of files = ").append(this.fileCount).toString();
  }
}
