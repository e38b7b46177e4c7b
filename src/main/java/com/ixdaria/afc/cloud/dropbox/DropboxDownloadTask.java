/*
 * Downloads one Dropbox file into a CloudOutputStream built over the FileTransfer, as a Runnable
 * that registers itself with the manager's download tasks while it runs. run makes up to MAX_RETRY
 * getFile attempts, pausing 100 ms after RetryLater and 1 s after a 502 response. Other failures
 * are logged, raised as error events and passed to handleException. The finally block closes the
 * output and unregisters the task whether the download succeeded or failed.
 */
package com.ixdaria.afc.cloud.dropbox;

import com.ixdaria.afc.cloud.CloudOutputStream;
import com.alrero.backupcmd.FileTransfer;
import com.dropbox.core.DbxException;

import java.io.IOException;
import java.io.OutputStream;

final class DropboxDownloadTask implements Runnable
{
	/**
	 * Caps getFile attempts, so a file is requested at most 10 times before the last RetryLater or
	 * 502 is rethrown.
	 */
	static private final int MAX_RETRY = 10;

	DropboxDownloadTask(DropboxCloudManager m, FileTransfer t, String p)
	{
		owner = m;
		target = t;
		filePath = p;

		output = new CloudOutputStream(target, owner.manager);
		path = filePath;
		manager = owner;
	}

	public void run()
	{
		try
		{
			manager.addDownloadTask(this);
			for(int count = 0; count < MAX_RETRY; count++)
			{
				try
				{
					if(count > 0)
					{
						DropboxCloudManager.logInfo("DropboxManager.getInputStream", "Retry again: " + path);
					}
					manager.client.getFile(path, null, output);
					// Success leaves the loop at once, so the remaining attempts are skipped.
					break;
				}
				catch(DbxException.RetryLater retryLater)
				{
					// On the last attempt (count 9) the RetryLater is rethrown to the outer
					// DbxException handler instead of pausing again.
					if(count == MAX_RETRY - 1)
					{
						throw retryLater;
					}
					// Retry getFile again after a short delay
					DropboxCloudManager.logError("DropboxManager.getInputStream", "getFile:", retryLater, "\"" + path + "\"");

					DropboxCloudManager.logInfo("DropboxManager.getInputStream", "To be retry shortly: " + path);
					try
					{
						// An interrupt only cuts the pause short, and the loop goes on to the next
						// attempt.
						Thread.sleep(100L);
					}
					catch(InterruptedException e)
					{

					}
				}
				catch(DbxException.BadResponseCode e) // Dropbox BadResponseCode Workaround
				{
					// A 502 on attempt index 0 to 8 waits one second and retries.
					if(e.statusCode == 502 && count < MAX_RETRY - 1) // 502 Bad Gateway
					{
						// Wait 1 second ...
						DropboxCloudManager.logError("DropboxManager.getInputStream", "getFile:", e, "\"" + path + "\"");

						DropboxCloudManager.logInfo("DropboxManager.getInputStream", "To be retry shortly: " + path);
						try
						{
							Thread.sleep(1000L);
						}
						catch(InterruptedException e1)
						{

						}
					}
					else
					{
						// Other status codes, or a 502 on the last attempt, end the retries and
						// go to the outer DbxException handler.
						throw e;
					}
				}
			}
		}
		catch(DbxException e)
		{
			DropboxCloudManager.logError("DropboxManager.getInputStream", "getFile:", e, "\"" + path + "\"");
			// A failure is reported twice: once as an error event with the message, and once
			// through the manager's exception handling.
			owner.manager.fireErrorEvent(e.getMessage());
			owner.manager.handleException(e);
		}
		catch(IOException e)
		{
			DropboxCloudManager.logInfo("DropboxManager.getInputStream", "IOException: getFile() " + e.getMessage() + " \"" + path + "\"");
			owner.manager.fireErrorEvent(e.getMessage());
			owner.manager.handleException(e);
		}
		finally
		{
			if(output != null)
			{
				try
				{
					output.close();
				}
				catch(Exception e)
				{
				}
			}
			// Unregistering comes after the close, so the task stays registered until its stream
			// is closed.
			manager.removeDownloadTask(this);
		}
	}

	private String path;
	private OutputStream output;
	private DropboxCloudManager owner;
	private DropboxCloudManager manager;
	private FileTransfer target;
	private String filePath;
}
