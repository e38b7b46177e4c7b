/*
 * Holds one transfer rate limit: create() gives an unlimited config, and setMaxRate sets the limit
 * later.
 */
package com.alrero.backupcmd;

/**
 * The bandwidth limit of a transfer: the maximum rate in bytes per second, or none.
 */
public final class BandwidthConfig
{
  private long maxRate = -1L;

  private BandwidthConfig()
  {
  }

  /** A config with no maximum rate. */
  public static BandwidthConfig create()
  {
    return new BandwidthConfig();
  }

  public void setMaxRate(long bytesPerSecond)
  {
    this.maxRate = bytesPerSecond;
  }

  /** Bytes per second; -1 when there is no limit. */
  public long getMaxRate()
  {
    return maxRate;
  }

  /** True when a maximum rate is set. */
  public boolean isEnabled()
  {
    // Zero or any negative rate counts as no limit, not only -1.
    return maxRate > 0;
  }
}
