/*
 * Defers a lookup: call() forwards to execute(), which passes the stored path and options to
 * remoteStorage.getResumableFileAttribute and returns the FileAttribute. Only RestClientException
 * is declared, unlike tasks that also declare CloudServiceException.
 */
package com.ixdaria.afc.cloud.obs;

import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.restclient.RestClientException;

import java.util.Map;

class ObsStorageClient$GetResumableFileAttribute extends ObsTask
{
	final String path;
	final Map options;
	final ObsStorageClient client;

	ObsStorageClient$GetResumableFileAttribute(ObsStorageClient client, String serviceId, String path, Map options)
	{
		super(serviceId);
		this.client = client;
		this.path = path;
		this.options = options;
	}

	public FileAttribute execute()
	throws RestClientException
	{
	    return client.remoteStorage.getResumableFileAttribute(path, options);
	}

	@Override
	public Object call()
	throws RestClientException
	{
		return execute();
	}
}
