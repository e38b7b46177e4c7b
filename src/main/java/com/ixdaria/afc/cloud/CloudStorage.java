package com.ixdaria.afc.cloud;

import com.ixdaria.afc.bfs.cloud.CloudException;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Storage operations each back end provides. Paths are plain strings whose form each
 * implementation defines.
 */
public abstract interface CloudStorage
  extends CloudConstants
{
  public abstract InputStream openInputStream(String paramString1, String paramString2)
    throws CloudException;
  
  public abstract OutputStream openOutputStream(String paramString1, String paramString2)
    throws CloudException;
  
  public abstract boolean exists(String paramString)
    throws CloudException;
  
  public abstract boolean moveFile(String paramString1, String paramString2)
    throws CloudException;
  
  public abstract boolean copyFile(String paramString1, String paramString2)
    throws CloudException;
  
  public abstract boolean upload(String paramString1, String paramString2, String paramString3, String paramString4)
    throws CloudException;
  
  public abstract boolean deleteFile(String paramString1, String paramString2)
    throws CloudException;
  
  /**
   * This getter declares no checked exception, so failures must surface unchecked.
   */
  public abstract long getLastModified(String paramString1, String paramString2);
  
  public abstract void setLastModified(String paramString1, String paramString2, long paramLong)
    throws CloudException;
  
  public abstract String getRootPath();
}
