/*
 * Runs as one S3 job: copies the object's data stream into the pipe in 64 KiB chunks, records any
 * failure for the reader to fetch, and marks itself done only after the pipe is closed.
 */
package com.ixdaria.afc.cloud.s3;

import com.ixdaria.afc.bfs.cloud.CloudException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jets3t.service.model.StorageObject;

/**
 * Reads one object on its own thread and writes its bytes into the pipe the caller reads from.
 * The pipe is closed at the end, also after a failure, so the reader never waits forever.
 */
final class DownloadTask extends S3FileJob
{
	private final String bucketName;

	private final OutputStream pipe;

	/**
	 * Volatile because it is written on the download thread and read by whoever polls getError.
	 */
	private volatile Exception error;

	DownloadTask(S3Manager manager, String bucketName, String key, OutputStream pipe) throws CloudException
	{
		super(manager, key);
		this.bucketName = bucketName;
		this.pipe = pipe;
	}

	public void run()
	{
		thread = Thread.currentThread();
		try {
			StorageObject object = service.getObject(bucketName, key);
			InputStream in = object.getDataInputStream();
			try {
				byte[] buffer = new byte[65536];
				int read;
				// Cancellation is checked between chunks only, so it takes effect after the
				// current read returns.
				while (!cancelled && (read = in.read(buffer)) != -1) {
					pipe.write(buffer, 0, read);
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
			error = e;
			S3Manager.debugLog("S3Manager.DownloadTask", "Failed to download " + key + ": " + e.getMessage());
		} finally {
			try {
				pipe.close();
			} catch (IOException e) {
				// A close failure is kept only when no earlier error was recorded, so the first
				// cause wins.
				if (error == null) error = e;
			}
			done = true;
		}
	}

	public final boolean isFinished()
	{
		return done;
	}

	public final Exception getError()
	{
		return error;
	}
}
