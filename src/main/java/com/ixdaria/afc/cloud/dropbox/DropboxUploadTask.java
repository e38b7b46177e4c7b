/*
 * Uploads one file to Dropbox from the FileTransfer's input stream, as a Runnable registered with
 * the manager's upload tasks while it runs. The input is wrapped so that any read sets consumed.
 * run retries uploadFile (force mode, byte count -1) after RetryLater or a 502, but only while
 * nothing has been read, for up to MAX_RETRY attempts. A 507, or a ServerError when waitForTasks
 * returns true, is set on the FileTransfer as a CloudAbortException. Other failures are logged,
 * sent to the manager's error event and handler, and set on the FileTransfer as a
 * CloudTransferException. The stream is closed and the task unregistered on every path.
 */
package com.ixdaria.afc.cloud.dropbox;

import com.ixdaria.afc.cloud.CloudAbortException;
import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudInputStream;
import com.ixdaria.afc.cloud.CloudTransferException;
import com.ixdaria.afc.cloud.CloudType;
import com.alrero.backupcmd.FileTransfer;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxWriteMode;

import java.io.IOException;
import java.io.InputStream;

final class DropboxUploadTask implements Runnable
{
	/**
	 * Caps uploadFile attempts at 10, which the loop-exhausted message below also states.
	 */
	static private final int MAX_RETRY = 10;

	DropboxUploadTask(DropboxCloudManager m, FileTransfer c, String p)
	{
		owner = m;
		callback = c;
		filePath = p;

		// The data comes through a pipe and cannot be read again, so what was read is noted.
		input = new CloudInputStream(callback.getInputStream(), owner.manager) {
			public int read() throws IOException
			{
				consumed = true;
				return super.read();
			}

			// The flag is set before delegating, so even a read that fails or returns -1 counts as
			// consumed and blocks later retries.
			public int read(byte[] b, int off, int len) throws IOException
			{
				consumed = true;
				return super.read(b, off, len);
			}
		};
		path = filePath;
		manager = owner;
	}

	public void run()
	{
		try
		{
			manager.addUploadTask(this);

			for(int count = 0; count < MAX_RETRY; count++)
			{
				try
				{
					if(count > 0)
					{
						DropboxCloudManager.logInfo("DropboxManager.getOutputStream", "Retry again: " + path);
					}
					// A byte count of -1 tells the SDK the stream length is unknown.
					manager.client.uploadFile(path, DbxWriteMode.force(), -1L, input);
					// Returning still runs the finally block, which closes the input and
					// unregisters the task.
					return;
				}
				catch(DbxException.RetryLater retryLater)
				{
					// A retry would upload only what is left of the data
					if(consumed)
					{
						throw retryLater;
					}
					// Retry uploadFile again after a short delay
					DropboxCloudManager.logError("DropboxManager.getOutputStream", "uploadFile:", retryLater, "\"" + path + "\"");

					DropboxCloudManager.logInfo("DropboxManager.getOutputStream", "To be retry shortly: " + path);
					try
					{
						Thread.sleep(100L);
					}
					catch(InterruptedException e)
					{
					}
				}
				catch(DbxException.BadResponseCode e) // Dropbox BadResponseCode Workaround
				{
					// A quota error is never retried. The abort goes straight to the FileTransfer,
					// skipping the error event and handleException calls of the general handler.
					if(e.statusCode == 507) // 507 INSUFFICIENT STORAGE
					{
						callback.setException(new CloudAbortException(CloudType.Dropbox.name(), "Dropbox quota exceeded", e));
						return;
					}
					else if(e.statusCode == 502 && !consumed) // 502 Bad Gateway, nothing read yet
					{
						// Wait 1 second ...
						DropboxCloudManager.logError("DropboxManager.getOutputStream", "uploadFile:", e, "\"" + path + "\"");

						DropboxCloudManager.logInfo("DropboxManager.getOutputStream", "To be retry shortly: " + path);
						try
						{
							Thread.sleep(1000L);
						}
						catch(InterruptedException ie)
						{
						}
					}
					else
					{
						// This covers any other status, and a 502 after data was read.
						throw e;
					}
				}
				catch(DbxException.ServerError e)
				{
					// When owner.waitForTasks() returns true, the ServerError is reported as the
					// same quota abort as a 507. Otherwise it falls through to the general
					// handler.
					if(owner.waitForTasks())
					{
						callback.setException(new CloudAbortException(CloudType.Dropbox.name(), "Dropbox quota exceeded", e));
						return;
					}
					else
					{
						throw e;
					}
				}
			}
			// Reached only when every attempt hit RetryLater or a 502 before reading any data.
			throw new CloudException("[DropboxManager.getOutputStream] Failed to obtain OutputStream from Dropbox after 10 retries");
		}
		catch(Throwable e)
		{
			// Every other failure lands here, including the CloudException above,
			// RuntimeExceptions and Errors, because the catch is on Throwable.
			DropboxCloudManager.logInfo("DropboxManager.getOutputStream", "IOException: uploadFile() " + e.getMessage() + " \"" + path + "\"");
			owner.manager.fireErrorEvent(e.getMessage());
			owner.manager.handleException(e);
			String errorMessage = "Unknown exception: " + e.getMessage();
			// The caller learns of the failure through the FileTransfer, since run itself cannot
			// throw.
			callback.setException(new CloudTransferException(errorMessage, e));
		}
		finally
		{
			try
			{
				input.close();
			}
			catch(Exception e)
			{
			}
			finally
			{
				// The nested finally unregisters the task even if close throws something the catch
				// above does not handle.
				manager.removeUploadTask(this);
			}
		}
	}

	private String path;
	private InputStream input;
	private DropboxCloudManager owner;
	private DropboxCloudManager manager;
	private FileTransfer callback;
	private String filePath;
	private boolean consumed;
}
