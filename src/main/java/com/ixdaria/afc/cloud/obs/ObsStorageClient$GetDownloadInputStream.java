/*
 * Defers a download request. The constructor stores a path, an offset, a flag and options, and
 * call() runs execute(), which hands them to remoteStorage.getDownloadInputStream and returns its
 * stream.
 */
package com.ixdaria.afc.cloud.obs;

import com.ixdaria.afc.cloud.CloudServiceException;
import com.ixdaria.afc.cloud.restclient.RestClientException;

import java.io.InputStream;
import java.util.Map;

class ObsStorageClient$GetDownloadInputStream extends ObsTask
{
	final String path;
	/**
	 * Kept as a long, so values above Integer.MAX_VALUE pass through unchanged. ObsStorageClient
	 * fills this field from its start argument and fills compressed from its isWindows argument.
	 */
	final long offset;
	final boolean compressed;
	final Map options;
	final ObsStorageClient client;

	ObsStorageClient$GetDownloadInputStream(ObsStorageClient client, String serviceId, String path, long offset, boolean compressed, Map options)
	{
		super(serviceId);
		this.client = client;
		this.path = path;
		this.offset = offset;
		this.compressed = compressed;
		this.options = options;
	}

    public InputStream execute()
	throws RestClientException, CloudServiceException
	{
		return client.remoteStorage.getDownloadInputStream(path, offset, compressed, options);
	}

	@Override
	public Object call()
	throws RestClientException, CloudServiceException
	{
		return execute();
	}
}
