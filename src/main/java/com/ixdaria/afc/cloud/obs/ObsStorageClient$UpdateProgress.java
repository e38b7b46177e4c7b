/*
 * Wraps remoteStorage.updateProgress as a task. The ProgressInfo is held by reference, so any
 * change to that object before call() runs is seen by updateProgress.
 */
package com.ixdaria.afc.cloud.obs;

import com.ixdaria.afc.cloud.restclient.RestClientException;

import java.util.Map;

class ObsStorageClient$UpdateProgress extends ObsTask
{
	final ProgressInfo progress;
	final Map options;
	final ObsStorageClient client;

	ObsStorageClient$UpdateProgress(ObsStorageClient client, String serviceId, ProgressInfo progress, Map options)
	{
		super(serviceId);
		this.client = client;
		this.progress = progress;
		this.options = options;
	}

	public String execute()
	throws RestClientException
	{
	    return client.remoteStorage.updateProgress(progress, options);
	}

	@Override
	public Object call()
	throws RestClientException
	{
		return execute();
	}
}
