/*
 * Holds the source and destination managers for a mirror run and decides which paths take part.
 * isIncluded tests a path against an exclude pattern first, then an include pattern, both as
 * whole-string regular expressions. waitForTasks blocks on the file cache factory's monitor until
 * its task count drops to zero.
 */
package com.ixdaria.afc.cloud;

import com.ixdaria.afc.util.FileCacheFactory;

public final class MirrorConfig
{


  private volatile long lastUpdate = 0;

  private CloudManager sourceManager;
  private CloudManager destManager;

  private String excludePattern;
  private String includePattern;

  public MirrorConfig(CloudManager sourceManager, CloudManager destManager)
    throws InvalidArgumentException
  {
    this(sourceManager, destManager, null, ".*");
  }

  /**
   * Rejects a null manager with InvalidArgumentException naming the argument.
   */
  private MirrorConfig(CloudManager cmSrc, 
                       CloudManager cmDest, 
                       String sExcludePattern, 
                       String sIncludePattern)
    throws InvalidArgumentException
  {
    // null is not allowed
    if (cmSrc == null)
      throw new InvalidArgumentException("cmSrc");
    
    if (cmDest == null)
      throw new InvalidArgumentException("cmDest");

    sourceManager = cmSrc;
    destManager = cmDest;

    excludePattern = null;
    includePattern = sIncludePattern;
  }

  public final CloudManager getSourceManager()
  {
    return sourceManager;
  }

  public final CloudManager getDestManager()
  {
    return destManager;
  }

  /**
   * Returns false for a null path or a null include pattern. The ".*" test compares by reference,
   * so it only short-cuts when the field holds the literal passed by the public constructor; any
   * other string equal to ".*" falls through to matches, with the same result.
   */
  public final boolean isIncluded(String sFullPath)
  {
    // a filename must be specified
    if (sFullPath == null)
      return false;

    // no include pattern specified
    if (includePattern == null)
      return false;

    // check for exclude pattern at first
    if ( (excludePattern != null) &&
         (sFullPath.matches(excludePattern)) )
      return false;

    // early return all file to satisfy the default include ".*"
    if (".*" == includePattern)
      return true;
    
    // finally check for include pattern
    if (!sFullPath.matches(includePattern))
      return false;

    return true;
  }
  
  /**
   * Holds the factory's monitor while looping; wait(5000) releases it and returns on notify or
   * after five seconds, then the count is checked again. An interrupt ends the wait with
   * InterruptedException.
   */
  public final void waitForTasks(FileCacheFactory fileCacheFactory) throws InterruptedException
  {
    synchronized (fileCacheFactory)
    {
      while (fileCacheFactory.getTaskCount() > 0)
      {
        if (CloudConstants.debugEnabled)
        {
          CloudSettings settings = sourceManager.getSettings();
          settings.fireDebugEvent("[MirrorConfig.waitForTasks2Complete] Waiting for file transfer to complete ...");
        }
        fileCacheFactory.wait(5000);
      }
      
    }
  }
}
