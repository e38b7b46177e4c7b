/*
 * Holds the state shared by a file job on GCS: the storage manager, its service, an object name, a
 * worker thread slot and the success and done flags. The constructor rejects a null manager with
 * CloudException and starts both flags false, and isDone reports the done flag.
 */
package com.ixdaria.afc.cloud.gcs;

import com.ixdaria.afc.bfs.cloud.CloudException;

abstract
class AbstractFileJob
  implements Runnable
{
  protected GcsStorageManager manager;
  protected GcsService service;
  protected String objectName;
  protected Thread thread;
  protected boolean success;
  protected boolean done;

  protected
  AbstractFileJob(GcsStorageManager  manager, String objectName)
    throws CloudException
  {
    if( manager == null )
      throw new CloudException( "[GCSManager.AbstractFileJob] GCSManager cannot be null!" );
    this.manager = manager;
	this.service = manager.getService();

    this.objectName = objectName;
    thread = null;
    success = false;
    done = false;
  }

  public final
  boolean isDone()
  {
    return done;
  }
}
