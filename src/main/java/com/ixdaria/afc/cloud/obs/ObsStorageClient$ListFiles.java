/*
 * Holds the arguments for a listing so it can run as a task. call() forwards to execute(), which
 * passes path, options, the recursive flag and the filter to remoteStorage.listFiles and returns
 * the InputStream it produces.
 */
package com.ixdaria.afc.cloud.obs;

import com.ixdaria.afc.cloud.CloudServiceException;
import com.ixdaria.afc.cloud.FileNameFilter;
import com.ixdaria.afc.cloud.restclient.RestClientException;

import java.io.InputStream;
import java.util.Map;

class ObsStorageClient$ListFiles extends ObsTask
{
	final String path;
	final Map options;
	/**
	 * ObsStorageClient.listFiles fills this from its isWindows argument; the value reaches
	 * remoteStorage.listFiles in the same slot on both paths.
	 */
	final boolean recursive;
	final FileNameFilter filter;
	final ObsStorageClient client;

	ObsStorageClient$ListFiles(ObsStorageClient client, String serviceId, String path, Map options, boolean recursive, FileNameFilter filter)
	{
		super(serviceId);
		this.client = client;
		this.path = path;
		this.options = options;
		this.recursive = recursive;
		this.filter = filter;
	}

    public InputStream execute()
	throws RestClientException, CloudServiceException
	{
		return client.remoteStorage.listFiles(path, options, recursive, filter);
	}

	@Override
	public Object call()
	throws RestClientException, CloudServiceException
	{
		return execute();
	}
}
