package com.ixdaria.obc.core.rset.file;

import com.alrero.backupcmd.MySqlRestorer;
import com.ixdaria.afc.util.NameDecoder;
import com.ixdaria.afc.util.PathTask;
import com.ixdaria.afc.util.Task;
import com.ixdaria.obc.core.DebugLog;

import java.io.File;

public final class PostRestoreMySQLTask implements PathTask, RestoreFileTask, RestoreTask
{
	private RestoreContext location;

	private DownloadFileSet fileSet;
	private String restorePath;
	private File tempFile;

	public PostRestoreMySQLTask(RestoreContext location, DownloadFileSet fileSet, String restorePath, File tempFile)
	{
		this.location = location;
		// Fails fast with a RuntimeException unless the session is a MySqlLocation. The value
		// itself is discarded.
		getMySQLLocation();

		this.fileSet = fileSet;
		this.restorePath = restorePath;
		this.tempFile = tempFile;
	}

	private MySQLRestoreLocation getMySQLLocation()
	{
		RestoreSession r = (location != null) ? location.getSession() : null;
		if(!(r instanceof MySQLRestoreLocation))
		{
			throw new RuntimeException("[PostRestoreMySQLTask.getMySQLRestoreLocation] RestoreLocation.MySQL is required.");
		}

		return (MySQLRestoreLocation) r;
	}

	/**
	 * Returns TRUE if the specified file set is a MySQL database to be restored
	 * through this task.
	 * 
	 * @return TRUE if the specified file set is a MySQL database,
	 *     otherwise FALSE.
	 */
	public static boolean isMySQLRestore(RestoreContext context, DownloadFileSet fileSet)
	{
		if(!"MySQL".equals(context.backupSet.getType()))
		{
			return false;
		}

		RestoreSession location = context.getSession();
		// Only local or cloud sessions are handled by this task.
		if(!location.isLocal() && !location.isCloud())
		{
			return false;
		}

		if(!fileSet.isFile() || fileSet.isStartDir())
		{
			return false;
		}

		if(!"MYSQL_DB".equals(fileSet.getExtType()))
		{
			return false;
		}

		return true;
	}

	/**
	 * Checks to allow to do parallel restore through this task for the specified file/folder.
	 *
	 * @param target target folder/file to be checked
	 *	If target is instance of PostRestoreFileTask, FileRestoreWorker or MergeRestoreTask,
	 *	then this method will get the file/folder path to do the parallel restore checking,
	 *	i.e. allow to do parallel restore on specified file/folder if its parent path is equal
	 *	to the path of this task.
	 *
	 * @return true if the target can be processed through this worker, else false
	 */
	public final boolean accepts(Task target)
	{
		if(!(target instanceof FileRestoreWorker) && !(target instanceof PostRestoreFileTask) && !(target instanceof MergeRestoreTask) && !(target instanceof PostRestoreMySQLTask))
		{
			return false;
		}
		else if(target instanceof PostRestoreMySQLTask)
		{
			// Any other MySQL task is accepted regardless of path.
			return true;
		}

		String path = ((PathTask) target).getPath();
		String parentPath = NameDecoder.getParentPath(path);

		// Walks up the target's parents looking for restorePath. "/db/x" is accepted. "/db/a/b" is
		// not: its parent "/db/a" is shorter than the path, which ends the walk.
		while(parentPath != null)
		{
			if(parentPath.equals(restorePath))
			{
				return true;
			}
			else if(!parentPath.startsWith(restorePath) || (parentPath.length() < path.length()))
			{
				break;
			}

			parentPath = NameDecoder.getParentPath(parentPath);
		}

		return false;
	}

	/**
	 * Invoked when the task is done. Nothing to do here.
	 */
	public final void onComplete()
	{
	}

	/**
	 * Handles specific restore action for downloaded file.
	 */
	public final void run()
	{
		if(location.isStopped())
		{
			return;
		}

		if("MySQL".equals(location.backupSet.getType()))
		{
			if(fileSet.isDirectory())
			{
				// Directories need no post-restore action.
				return;
			}

			// Detect the database server and user information
			File restoreScript = new File(location.backupSet.getTempDir(), "RestoreDatabase");
			// Restore work goes under the backup set's temp path, in "RestoreDatabase".
			String restoreDir = restoreScript.getAbsolutePath();
			try
			{
				DbConnectionInfo ds = location.dbSource.getDbConnectionInfo();
				MySQLRestoreLocation l = getMySQLLocation();
				String serverName = NameDecoder.decodeName(fileSet.getName());
				String userName = fileSet.getDisplayName();

				// Only a local location gets its connection set from the database source, with the
				// display name as the last argument.
				if(l.isLocal())
				{
					l.setConnection(ds.getHost(), ds.getPort(), ds.getUser(), ds.getPassword(), userName);
				}

				MySqlRestorer exporter = new MySqlRestorer(location.backupSet, l, restoreDir, location.logger);
				exporter.restore(serverName, ds.getDatabaseName());

				DebugLog.logDebug("PostRestoreMySQLTask output", tempFile.getAbsolutePath());
			}
			catch(Exception e)
			{
				String message = "[PostRestoreMySQLTask.run(MySQL)]" + " Path=" + restorePath + " Error= " + e.getMessage();
				location.logger.logError(message);
				// Errors are logged, not thrown. The finally block still deletes the temporary
				// file on success and on failure.
				return;
			}
			finally
			{
				NameDecoder.deleteTempFile(tempFile);
			}
		}
	}

	/**
	 * Returns restore path.
	 */
	public final String getPath()
	{
		return restorePath;
	}
}
