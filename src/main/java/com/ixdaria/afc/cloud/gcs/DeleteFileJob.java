/*
 * Deletes one GCS object through the manager's service when run on a thread, logging start and
 * finish with the thread's name, and records the outcome in the inherited success and done flags.
 */
package com.ixdaria.afc.cloud.gcs;

import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.util.Task;
import com.ixdaria.afc.util.TaskEntry;

import org.jets3t.service.ServiceException;

final
class DeleteFileJob
  extends AbstractFileJob
  implements Task, TaskEntry
{
  DeleteFileJob(GcsStorageManager manager, String objectName)
    throws CloudException
  {
    super( manager, objectName );
  }

  public
  boolean covers(TaskEntry obj)
  {
    if( obj instanceof DeleteFileJob )
    {
      // Only another DeleteFileJob can be covered: this job covers obj when its key begins with
      // obj's key.
      return getKey().startsWith( ((DeleteFileJob)obj).getKey() );
    }
    return false;
  }

  public
  String getKey()
  {
    return null;
  }

  public
  void abort()
  {
  }

  /**
   * Errors are logged and swallowed. The finally block sets done on every path, so callers poll
   * isDone() and read success instead of catching exceptions.
   */
  public
  void run()
  {
    // Kept so that both the start and finish log lines can name the running thread.
    this.thread = Thread.currentThread();

    manager.logMessage( "GCSManager.DeleteFileJob", "Thread [" + thread.getName() + "] started." );
    try
    {
	  service.deleteObject( objectName, null );
      // Set only after deleteObject returns, so any exception leaves success false and the finish
      // line reports an error.
      success = true;
    }
    catch( ServiceException se )
    {
      manager.logServiceError( "GCSManager.DeleteFileJob", "deleteObject", se, null );
      return;
    }
    catch( Exception e )
    {
      manager.logMessage( "GCSManager.DeleteFileJob", "Exception:" + e.getMessage() );
      e.printStackTrace();
      return;
    }
    finally
    {
      manager.logMessage( "GCSManager.DeleteFileJob", "Thread [" + thread.getName() + "] finished " + (success ? "successfully." : "with error.") );
      done = true;
    }
  }
}
