/*
 * Puts a downloaded mail message back into its mailbox through the MAPI message manager, then
 * deletes the downloaded local file. accepts lets the task run only after the file restore worker
 * whose path equals the restore path passed to the constructor. The server path passed separately
 * supplies the target mail folder. Any failure during the restore is logged with the message's
 * display path and is not thrown.
 */
package com.ixdaria.obc.core.rset.file;

import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MAPINodes;
import com.ixdaria.afc.util.Task;
import com.ixdaria.obc.core.DebugLog;

import java.io.File;

/**
 * Post-restore task that restores a downloaded mail message to the mail server.
 */
public final class PostRestoreMailTask extends PostRestoreFileTask
{
	private MAPIExMessageBackupManager client;
	private String restorePath;
	private String taskRestorePath;

	public PostRestoreMailTask(RestoreContext context, DownloadFileSet file, String restorePath, File destFile, MAPIExMessageBackupManager client, String serverPath)
	{
		super(context, file, restorePath, destFile, null);

		this.client = client;
		this.taskRestorePath = restorePath;
		// The server path, not the restore path, becomes restorePath, which run uses to find the
		// mail folder.
		this.restorePath = serverPath;
	}

	public final boolean accepts(Task target)
	{
		if(!(target instanceof FileRestoreWorker))
		{
			return false;
		}

		String path = ((FileRestoreWorker) target).getPath();
		return this.taskRestorePath.equals(path);
	}

	public final void run()
	{
		// Only for file sets that have a mail ID
		if(downloadFileSet.getMailID() == null || "".equals(downloadFileSet.getMailID())) return;

		if(context.isStopped())
		{
			return;
		}
		// The folder is the server path up to its last separator: with "/" as separator, "a/b/msg"
		// gives "a/b". A path with no separator makes substring throw here, before the try.
		String mailDir = restorePath.substring(0, restorePath.lastIndexOf(File.separator));

		try
		{
			try
			{
				DebugLog.logDebug("RestoreFileBackupSet output", destFile.getAbsolutePath());
				client.restoreMessage(mailDir, destFile.getAbsolutePath(), downloadFileSet.getMailFrom(), downloadFileSet.getMailTo(), downloadFileSet.getFilePermission(), downloadFileSet.getMailID());
			}
			finally
			{
				// Removes the downloaded file whether or not the restore succeeded.
				destFile.delete();
			}
		}
		catch(Throwable t)
		{
			// Type "T" sets get a display path without the mail subject; other sets include the
			// subject.
			String message = "[PostRestoreMailTask.run]" + " Path=" + (("T".equals(downloadFileSet.getType())) ? MAPINodes.getDisplayPath(downloadFileSet.getName(), context.getLocation().getPath(), client) : MAPINodes.getDisplayPath(downloadFileSet.getName(), downloadFileSet.getMailSubject(), context.getLocation().getPath(), client)) + " Throwable=" + " " + t.getMessage();
			context.logger.logError(message);
		}
	}
}
