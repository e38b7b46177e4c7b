/*
 * Uploads one stream from a FileTransfer callback to the manager's container under a given path,
 * as a Runnable that is registered with the manager while run is active. The callback's input
 * stream is wrapped once at construction, so every attempt inside run reads from that same stream.
 * Any failure is set as an exception on the callback. Afterwards the underlying stream is closed
 * and the task removes itself from the manager.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.cloud.CloudAbortException;
import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudInputStream;
import com.ixdaria.afc.cloud.FolderEntry;

final class OpenStackUploadTask implements Runnable
{
	private OpenStackManager manager;
	private FileTransfer callback;
	private String path;
	private ControlledCloseStream uploadStream;

	OpenStackUploadTask( OpenStackManager manager, FileTransfer callback, String sPath )
	{
		this.manager = manager;
		this.callback = callback;
		this.path = sPath;
		uploadStream = new ControlledCloseStream( new CloudInputStream( this.callback.getInputStream(), this.manager.logger ));
	}

	public final void run()
	{
		boolean success = false;
		CloudException error = null;

		boolean retry;
		try
		{
			// Registered before the first attempt and removed in the outer finally, even after an
			// abort or an exception.
			manager.addUploadTask( this );
			int retries = 0;
			do
			{
				
				retry = false;
				try
				{
					String uploadId = manager.getContainerName();
					manager.getStorageService().uploadFile( uploadId, path, uploadStream );

					success = true;
					error = null;
				}
				catch( RestServiceException r )
				{
					// A non-retryable error becomes a CloudAbortException named after the cloud
					// info. The return still runs the outer finally, so the callback gets the
					// error and the stream is closed.
					if( OpenStackManager.isNonRetryable( r ))
					{
						// if the error is not retry-able, then throw it (abort the operation)
						String msg = manager.cloudInfo.getName();
						error = new CloudAbortException( msg, path, r );
						return;
					}
					else
					{
						retry = true;
						retries = 4;
						String msg = "Failed to get OutputStream of file: " + path;
						if( FolderEntry.DEBUG )
							r.printStackTrace();
						error = new CloudException( msg + ", " + r.getMessage(), r );
					}
				}
				catch( Exception e )
				{
					retry = true;
					retries = 4;
					String msg = "Failed to get OutputStream of file: " + path;
					OpenStackManager.logDebug( "OpenStackManager.getOutputStream$Runnable.run()", msg + ", " + e.getMessage() );
					if( FolderEntry.DEBUG )
						e.printStackTrace();
					error = new CloudException( msg + ", " + e.getClass().getCanonicalName() + ": " + e.getMessage(), e );
				}
				finally
				{
					if( ! success && retry && ( retries < 4 ))
					{
						OpenStackManager.logDebug( "OpenStackManager.getOutputStream$Runnable.run()", "This request will be retry soon, sPath: " + path );
					}
				}
			} while(  ! success && ( retries++ < 4 ) );	
		}
		finally
		{
			if( error != null )
			{
				callback.setException( error );
			}
			
			try 
			{ 
				// Errors from closing the stream are ignored so that removeUploadTask and the
				// final log line still run.
				uploadStream.closeUnderlying(); 
			}
			catch( Exception e ) { }

			manager.removeUploadTask( this );
			// The count of running tasks is read after this task has been removed.
			OpenStackManager.logDebug( "OpenStackManager.getOutputStream$Runnable.run()", "Upload path: " + path + ( success ? " successfully," : " with error!" ) + " still " + manager.uploadTasks.size() + " upload tasks are running." );
		}
	}
}
