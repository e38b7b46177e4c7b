/*
 * Captures a path, a block name, an int start and end, and options so
 * remoteStorage.shrinkBlockFile can run as a task. call() forwards to execute(), which returns the
 * resulting InputStream unread.
 */
package com.ixdaria.afc.cloud.obs;

import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.restclient.RestClientException;

import java.io.InputStream;
import java.util.Map;

class ObsStorageClient$ShrinkBlockFile extends ObsTask
{
	final String path;
	final String blockName;
	/**
	 * Both bounds are passed as given; this class does not check that start is at most end.
	 */
	final int start;
	final int end;
	final Map options;
	final ObsStorageClient client;

	ObsStorageClient$ShrinkBlockFile(ObsStorageClient client, String serviceId, String path, String blockName, int start, int end, Map options)
	{
		super(serviceId);
		this.client = client;
		this.path = path;
		this.blockName = blockName;
		this.start = start;
		this.end = end;
		this.options = options;
	}

	public InputStream execute()
	throws CloudException, RestClientException
	{
	    return client.remoteStorage.shrinkBlockFile(path, blockName, start, end, options);
	}

	@Override
	public Object call()
	throws CloudException, RestClientException
	{
		return execute();
	}
}
