/*
 * Reads one object's data from the caller's pipe and stores it with putObject on the job's thread.
 * The data stream is wrapped so the service cannot close it early; the thread closes it itself
 * once the upload is over. The inherited success and done flags report the outcome.
 */
package com.ixdaria.afc.cloud.gcs;

import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.io.FileAttributeCache;

import java.io.IOException;
import java.io.InputStream;

/**
 * Sends one object on its own thread, reading its data from the pipe the caller writes into.
 * When the upload fails the error is handed to the pipe, so the writer gets it as an IOException;
 * the reading end is closed when the thread ends.
 */
final class GcsUploadThread extends AbstractFileJob
{
	private final String bucket;

	private final GcsObject object;

	private final FileAttributeCache pipe;

	GcsUploadThread(GcsStorageManager manager, String bucket, GcsObject object, FileAttributeCache pipe) throws CloudException
	{
		super(manager, object.getKey());
		this.bucket = bucket;
		this.object = object;
		this.pipe = pipe;
	}

	public void run()
	{
		thread = Thread.currentThread();
		InputStream in = null;
		try {
			in = object.getDataInputStream();
			// The service closes the data stream once it has read it, before the object is
			// stored; the pipe's reading end is closed only after putObject returned (finally), so
			// the writer's close() returns when the object is there.
			object.setDataInputStream(new java.io.FilterInputStream(in)
			{
				@Override
				public void close()
				{
				}
			});
			service.putObject(bucket, object);
			success = true;
		} catch (Exception e) {
			GcsStorageManager.logMessage("GcsUploadThread.run", "Failed to upload " + objectName + ": " + e.getMessage());
			pipe.setException(new IOException("[GcsUploadThread] Failed to upload " + objectName + ": " + e.getMessage(), e));
		} finally {
			try {
				// Closed after putObject returns or fails. in stays null when the data stream
				// could not be taken.
				if (in != null) in.close();
			} catch (IOException ignore) {
			}
			// done comes last, after the stream is closed.
			done = true;
		}
	}

	final FileAttributeCache getPipe()
	{
		return pipe;
	}
}
