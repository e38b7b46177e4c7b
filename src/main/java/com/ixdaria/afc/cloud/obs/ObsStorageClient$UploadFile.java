/*
 * Captures everything remoteStorage.uploadFile needs, including the source stream, so the upload
 * can run as a task. call() forwards to execute(), which passes the fields in constructor order
 * and returns the Boolean result.
 */
package com.ixdaria.afc.cloud.obs;

import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.restclient.RestClientException;

import java.io.InputStream;
import java.util.Map;

class ObsStorageClient$UploadFile extends ObsTask
{
	final String path;
	/**
	 * Held by reference and handed over only when execute() runs, so the stream must still be open
	 * then.
	 */
	final InputStream in;
	final long len;
	final String md5;
	final long blockSize;
	final Map options;
	final boolean isCompressed;
	final ObsStorageClient client;

	ObsStorageClient$UploadFile(ObsStorageClient client, String serviceId, String path, InputStream in, long len, String md5, long blockSize, Map options, boolean isCompressed)
	{
		super(serviceId);
		this.client = client;
		this.path = path;
		this.in = in;
		this.len = len;
		this.md5 = md5;
		this.blockSize = blockSize;
		this.options = options;
		this.isCompressed = isCompressed;
		
	}

	public Boolean execute()
	throws CloudException, RestClientException
	{
		return client.remoteStorage.uploadFile(path, in, len, md5, blockSize, options, isCompressed);
	}

	@Override
	public Object call()
	throws CloudException, RestClientException
	{
		return execute();
	}
}
