package com.ixdaria.afc.cloud;

import com.ixdaria.afc.cloud.s3.MultipartPart;
import com.ixdaria.afc.io.FileAttributeCache;

import java.io.IOException;
import java.io.InputStream;

/**
 * Sends one object whose data the caller writes into the pipe; a failure is handed to the pipe,
 * so the writer gets it as an IOException.
 */
final class UploadTask extends TransferTask
{
	private final MultipartPart object;
	private final FileAttributeCache pipe;

	UploadTask(RestCloudManager manager, String bucketName, MultipartPart object, FileAttributeCache pipe)
	{
		super(manager, bucketName);
		this.object = object;
		this.pipe = pipe;
	}

	protected void transfer() throws Exception
	{
		InputStream in = object.getDataInputStream();
		try {
			manager.getService().putObject(bucketName, object);
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}

	protected void failed(Throwable t)
	{
		pipe.setError(new IOException("[RestCloudManager.UploadTask] Failed to upload " + object.getKey() + ": " + t.getMessage(), t));
	}
}
