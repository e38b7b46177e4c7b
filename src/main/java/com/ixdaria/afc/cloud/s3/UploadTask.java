package com.ixdaria.afc.cloud.s3;

import com.ixdaria.afc.io.FileAttributeCache;

import java.io.IOException;
import java.io.InputStream;


/**
 * Sends one object on its own thread, reading its data from the pipe the caller writes into.
 * Objects larger than one part go up as a multipart upload (S3MultipartUploader). When the upload
 * fails, the error is handed to the pipe, so the writer gets it as an IOException; the reading
 * end is closed when the task ends.
 */
final class UploadTask implements Runnable
{
	private final S3Manager manager;

	private final String bucketName;

	private final MultipartPart object;

	private final FileAttributeCache pipe;

	private volatile boolean finished = false;

	private volatile Throwable error;

	UploadTask(S3Manager manager, String bucketName, MultipartPart object, FileAttributeCache pipe)
	{
		this.manager = manager;
		this.bucketName = bucketName;
		this.object = object;
		this.pipe = pipe;
	}

	public void run()
	{
		InputStream in = null;
		try {
			in = object.getDataInputStream();
			new S3MultipartUploader().putObjectMaybeMultipart(bucketName, object, manager.getService());
		} catch (Throwable e) {
			error = e;
			S3Manager.debugLog("S3Manager.UploadTask", "Failed to upload " + object.getKey() + ": " + e.getMessage());
			pipe.setException(new IOException("[S3Manager.UploadTask] Failed to upload " + object.getKey() + ": " + e.getMessage(), e));
		} finally {
			try {
				if (in != null) in.close();
			} catch (IOException ignore) {
			}
			finished = true;
		}
	}

	public final boolean isFinished()
	{
		return finished;
	}

	public final Throwable getError()
	{
		return error;
	}

	final FileAttributeCache getPipe()
	{
		return pipe;
	}
}
