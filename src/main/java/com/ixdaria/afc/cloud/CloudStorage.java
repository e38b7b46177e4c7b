/*
 * Declares the operations a storage backend provides: streams, existence checks, move, copy,
 * upload, delete and last-modified access, mostly on paths split into parent and name. Every
 * method except getLastModified and getRootPath declares CloudException, and the interface
 * inherits the constants of CloudConstants.
 */
package com.ixdaria.afc.cloud;

import com.ixdaria.afc.bfs.cloud.CloudException;

import java.io.InputStream;
import java.io.OutputStream;

public abstract interface CloudStorage
  extends CloudConstants
{
  public abstract InputStream openInputStream(String parent, String name)
    throws CloudException;
  
  public abstract OutputStream openOutputStream(String parent, String name)
    throws CloudException;
  
  public abstract boolean exists(String path)
    throws CloudException;
  
  public abstract boolean moveFile(String from, String to)
    throws CloudException;
  
  public abstract boolean copyFile(String from, String to)
    throws CloudException;
  
  public abstract boolean upload(String localPath, String parent, String name, String key)
    throws CloudException;
  
  public abstract boolean deleteFile(String parent, String name)
    throws CloudException;
  
  /**
   * Declares no CloudException, unlike the other file operations.
   */
  public abstract long getLastModified(String parent, String name);
  
  public abstract void setLastModified(String parent, String name, long time)
    throws CloudException;
  
  public abstract String getRootPath();
}
