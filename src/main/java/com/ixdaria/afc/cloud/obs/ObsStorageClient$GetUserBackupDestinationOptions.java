/*
 * Wraps one userService.getUserBackupDestinationOptions call as a task. The constructor stores a
 * user id and server id, which ObsStorageClient fills from its login and password arguments, and
 * call() returns the String result through execute().
 */
package com.ixdaria.afc.cloud.obs;

import com.ixdaria.afc.cloud.CloudServiceException;
import com.ixdaria.afc.cloud.restclient.RestClientException;

class ObsStorageClient$GetUserBackupDestinationOptions extends ObsTask
{
	final String userId;
	final String serverId;
	final ObsStorageClient client;

	ObsStorageClient$GetUserBackupDestinationOptions(ObsStorageClient client, String serviceId, String userId, String serverId)
	{
		super(serviceId);
		this.client = client;
		this.userId = userId;
		this.serverId = serverId;
	}

	public String execute()
	throws RestClientException, CloudServiceException
	{
	    return client.userService.getUserBackupDestinationOptions(userId, serverId);
	}

	@Override
	public Object call()
	throws RestClientException, CloudServiceException
	{
		return execute();
	}
}
