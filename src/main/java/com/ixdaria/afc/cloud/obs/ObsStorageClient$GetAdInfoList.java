/*
 * Defers a lookup keyed by user id and server id. The constructor stores both, and call() runs
 * execute(), which returns the InputStream from userService.getAdInfoList without reading or
 * closing it.
 */
package com.ixdaria.afc.cloud.obs;

import com.ixdaria.afc.cloud.CloudServiceException;
import com.ixdaria.afc.cloud.restclient.RestClientException;

import java.io.InputStream;

class ObsStorageClient$GetAdInfoList extends ObsTask
{
	final String userId;
	final String serverId;
	final ObsStorageClient client;

	ObsStorageClient$GetAdInfoList(ObsStorageClient client, String serviceId, String userId, String serverId)
	{
		super(serviceId);
		this.client = client;
		this.userId = userId;
		this.serverId = serverId;
	}

	public InputStream execute()
	throws RestClientException, CloudServiceException
	{
	    return client.userService.getAdInfoList(userId, serverId);
	}

	@Override
	public Object call()
	throws RestClientException, CloudServiceException
	{
		return execute();
	}
}
