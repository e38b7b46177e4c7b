/*
 * Packs a user id, server id and file name into a task. When call() runs, execute() passes them to
 * userService.getAdFile and hands back the InputStream it returns.
 */
package com.ixdaria.afc.cloud.obs;

import com.ixdaria.afc.cloud.CloudServiceException;
import com.ixdaria.afc.cloud.restclient.RestClientException;

import java.io.InputStream;

class ObsStorageClient$GetAdFile extends ObsTask
{
	final String userId;
	final String serverId;
	final String fileName;
	final ObsStorageClient client;

	ObsStorageClient$GetAdFile(ObsStorageClient client, String serviceId, String userId, String serverId, String fileName)
	{
		super(serviceId);
		this.client = client;
		this.userId = userId;
		this.serverId = serverId;
		this.fileName = fileName;
	}

	public InputStream execute()
	throws RestClientException, CloudServiceException
	{
	    // This class never reads or closes the stream; that is left to whoever receives the result
	    // of call().
	    return client.userService.getAdFile(userId, serverId, fileName);
	}

	@Override
	public Object call()
	throws RestClientException, CloudServiceException
	{
		return execute();
	}
}
