/*
 * Copies one object from the service into the caller's pipe on the job's thread, then reports the
 * outcome through the inherited success and done flags.
 */
package com.ixdaria.afc.cloud.gcs;

import com.ixdaria.afc.bfs.cloud.CloudException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jets3t.service.model.StorageObject;

/**
 * Reads one object on its own thread into the pipe the caller reads from; the pipe is closed at
 * the end, also after a failure.
 */
final class GcsDownloadThread extends AbstractFileJob
{
	private final String bucket;

	private final OutputStream pipe;

	GcsDownloadThread(GcsStorageManager manager, String bucket, String objectName, OutputStream pipe) throws CloudException
	{
		super(manager, objectName);
		this.bucket = bucket;
		this.pipe = pipe;
	}

	public void run()
	{
		// Records the running thread in the inherited field.
		thread = Thread.currentThread();
		try {
			StorageObject object = service.getObject(bucket, objectName);
			InputStream in = object.getDataInputStream();
			try {
				byte[] buffer = new byte[65536];
				for (int n; (n = in.read(buffer)) != -1; ) {
					pipe.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			// Set only once the whole object has been copied.
			success = true;
		} catch (Exception e) {
			GcsStorageManager.logMessage("GcsDownloadThread.run", "Failed to download " + objectName + ": " + e.getMessage());
		} finally {
			try {
				pipe.close();
			} catch (IOException e) {
				// A failed close also counts as a failed download.
				success = false;
			}
			// done is set last, so success is already settled whenever done is seen.
			done = true;
		}
	}
}
