/*
 * Wraps a move from one storage path to another as a task. call() forwards to execute(), which
 * passes source, target and options to remoteStorage.moveStorageObject and returns its Boolean
 * result unchanged.
 */
package com.ixdaria.afc.cloud.obs;

import com.ixdaria.afc.cloud.CloudServiceException;
import com.ixdaria.afc.cloud.restclient.RestClientException;

import java.util.Map;

class ObsStorageClient$MoveStorageObject extends ObsTask
{
	final String source;
	final String target;
	final Map options;
	final ObsStorageClient client;

	ObsStorageClient$MoveStorageObject(ObsStorageClient client, String serviceId, String source, String target, Map options)
	{
		super(serviceId);
		this.client = client;
		this.source = source;
		this.target = target;
		this.options = options;
	}

    public Boolean execute()
	throws RestClientException, CloudServiceException
	{
		return client.remoteStorage.moveStorageObject(source, target, options);
	}

	@Override
	public Object call()
	throws RestClientException, CloudServiceException
	{
		return execute();
	}
}
