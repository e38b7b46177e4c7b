/*
 * A TransferTask: transfer fetches the object from the manager's service and copies its data
 * stream into the pipe in 64 KiB chunks, then closes the pipe so the reader sees the end. failed
 * sets an IOException naming the key on the pipe and then closes it, so the reader gets that error
 * instead of the end of the data.
 */
package com.ixdaria.afc.cloud;

import com.ixdaria.afc.io.FileAttributeCache;

import java.io.IOException;
import java.io.InputStream;

import org.jets3t.service.model.StorageObject;

/**
 * Reads one object and writes its bytes into the pipe the caller reads from; the pipe ends at the
 * end of the object, or carries the error.
 */
final class InputStreamTask extends TransferTask
{
	private final String key;
	private final FileAttributeCache pipe;

	InputStreamTask(RestCloudManager manager, String bucketName, String key, FileAttributeCache pipe)
	{
		super(manager, bucketName);
		this.key = key;
		this.pipe = pipe;
	}

	protected void transfer() throws Exception
	{
		StorageObject object = manager.getService().getObject(bucketName, key);
		InputStream in = object.getDataInputStream();
		try {
			byte[] buffer = new byte[65536];
			for (int n; (n = in.read(buffer)) != -1; ) {
				pipe.write(buffer, 0, n);
			}
		} finally {
			// The finally block closes the object's stream even when a write to the pipe throws.
			in.close();
		}
		// An exception before this point skips it, so the pipe stays open for failed to mark it.
		pipe.close();
	}

	protected void failed(Throwable t)
	{
		pipe.setError(new IOException("[RestCloudManager.InputStreamTask] Failed to download " + key + ": " + t.getMessage(), t));
		try {
			// A close failure is ignored so the download error already set stays the one the
			// reader sees.
			pipe.close();
		} catch (IOException ignore) {
		}
	}
}
