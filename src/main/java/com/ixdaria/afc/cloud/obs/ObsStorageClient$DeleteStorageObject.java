/*
 * Captures a path and an option map so a deletion can run as a task. call() delegates to
 * execute(), which asks the client's remoteStorage to delete the object and returns its Boolean
 * result as is.
 */
package com.ixdaria.afc.cloud.obs;

import com.ixdaria.afc.cloud.CloudServiceException;
import com.ixdaria.afc.cloud.restclient.RestClientException;

import java.util.Map;

class ObsStorageClient$DeleteStorageObject extends ObsTask
{
	final String path;
	final Map options;
	final ObsStorageClient client;

	ObsStorageClient$DeleteStorageObject(ObsStorageClient client, String serviceId, String path, Map options)
	{
		super(serviceId);
		this.client = client;
		this.path = path;
		this.options = options;
	}

    public Boolean execute()
	throws RestClientException, CloudServiceException
	{
		return client.remoteStorage.deleteStorageObject(path, options);
	}

	@Override
	public Object call()
	throws RestClientException, CloudServiceException
	{
		return execute();
	}
}
