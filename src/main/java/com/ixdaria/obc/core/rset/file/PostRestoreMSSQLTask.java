/*
 * Restores a SQL Server database from its downloaded backup files once the download of a database
 * directory has finished. shouldRestoreMssql decides whether a file set qualifies, and accepts
 * reports which worker, merge and post-restore tasks relate to this one by path. run passes the
 * set to VssRestorer, together with an event object that forwards progress to an
 * MSSQLRestoreListener. Once run gets past its directory check, it deletes the temporary directory
 * it was given, whether the restore succeeds or fails.
 */
package com.ixdaria.obc.core.rset.file;

import com.ixdaria.afc.microsoft.MSSQLBackupManager;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.PathTask;
import com.ixdaria.afc.util.Task;
import com.ixdaria.afc.vssdatabase.VSSDatabaseEvent;
import com.ixdaria.afc.vssdatabase.VssEventAdapter;
import com.alrero.cbs.VssRestorer;

import java.io.File;

public final class PostRestoreMSSQLTask
  implements PathTask, RestoreTask
{
  protected final RestoreContext context;
  private DownloadFileSet downloadFileSet;
  private String path;
  private File tempDir;
  /**
   * The listener holds this task but reads its context only when an event arrives. Creating it in
   * a field initializer, before the constructor assigns context, is therefore harmless.
   */
  private VssEventAdapter listener = new MSSQLRestoreListener(this);

  public PostRestoreMSSQLTask(RestoreContext restoreContext, DownloadFileSet fileSet, String path, File tempDir)
  {
    this.context = restoreContext;
    this.downloadFileSet = fileSet;
    this.path = path;
    this.tempDir = tempDir;
  }

  /**
   * True only for a SQL Server backup set restored to the original or an alternate location. The
   * set must also be a directory other than the start directory, and either its extension type or
   * the upload type derived from its name must be a database type.
   */
  public static boolean shouldRestoreMssql(RestoreContext restoreContext, DownloadFileSet fileSet)
  {
    if ("Microsoft SQL Server".equals(restoreContext.backupSet.getType())) {
      RestoreSession restoreSession;
      if (((restoreSession = restoreContext.getRestoreSession()).isRestoreToOriginal()) || (restoreSession.isRestoreToAlternate()))
      {
        if (fileSet.isDirectory()) {
          if ((MSSQLBackupManager.isDatabaseType(fileSet.getExtType())) || (MSSQLBackupManager.isDatabaseType(MSSQLBackupManager.getMSQLUploadType(fileSet.getName(), true))))
          {
            if ((!fileSet.isStartDir()))
              return true;
          }
        }
      }
    }
    return false;
  }

  public final boolean accepts(Task task)
  {
    if ((!(task instanceof FileRestoreWorker)) && (!(task instanceof PostRestoreFileTask)) && (!(task instanceof MergeRestoreTask)) && (!(task instanceof PostRestoreMSSQLTask)))
      return false;
    // Any other SQL Server post-restore task is accepted whatever its path; all other kinds are
    // matched by path below.
    if ((task instanceof PostRestoreMSSQLTask)) {
      return true;
    }
    PathTask pathTask = (PathTask)task;
    String taskPath = pathTask.getPath();
    String parentPath;
    if (this.downloadFileSet.isFile())
      return this.path.equals(taskPath);
    // The walk climbs the task path's ancestors and stops once one no longer starts with this path
    // or becomes shorter than it.
    for (parentPath = FileUtil.getParentPath(taskPath); parentPath != null; parentPath = FileUtil.getParentPath(parentPath)) {
      if (parentPath.equals(this.path))
        return true;
      if (!parentPath.startsWith(this.path))
        break;
      if (parentPath.length() < this.path.length())
        break;
    }
    return false;
  }

  public final void cleanup()
  {
  }

  public final void run()
  {
    if (this.context.isStopped())
      return;
    if (!(this.downloadFileSet.isDirectory()))
      return;
    VSSDatabaseEvent event = new VSSDatabaseEvent();
    event.addListener(this.listener);
    try
    {
      // Database files are staged in a RestoreDatabase folder under the backup set's temp
      // directory, apart from the tempDir given to this task.
      File restoreDir = new File(this.context.backupSet.getTempDir(), "RestoreDatabase");
      String restoreDirPath = restoreDir.getAbsolutePath();
      VssRestorer restorer;
      (restorer = new VssRestorer(this.context.restoreSet, (VssRestoreLocation) this.context.getRestoreConfig(), restoreDirPath, this.tempDir.getAbsolutePath(), event)).restoreDatabase(this.downloadFileSet);
    }
    catch (Throwable e)
    {
      String message;
      message = new StringBuffer().append("[PostRestoreMSSQLTask.run] Path=").append(this.path).append(" Throwable= ").append(e.getMessage()).toString();
      this.context.logger.error(message);
    }
    finally {
      // This runs after success, failure or any thrown error. The listener is then detached, so
      // this event object stops forwarding to it.
      FileUtil.deleteAll(this.tempDir);
      event.removeListener(this.listener);
    }
  }

  public final String getPath()
  {
    return this.path;
  }
}
