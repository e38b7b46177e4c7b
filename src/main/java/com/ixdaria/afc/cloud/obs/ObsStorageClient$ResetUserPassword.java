/*
 * Wraps userService.resetUserPassword for one user id as a task. execute() makes the call and
 * returns null, the only value of Void, so call() still yields a result for the runner.
 */
package com.ixdaria.afc.cloud.obs;

import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.restclient.RestClientException;

class ObsStorageClient$ResetUserPassword extends ObsTask
{
	final String userId;
	final ObsStorageClient client;

	ObsStorageClient$ResetUserPassword(ObsStorageClient client, String serviceId, String userId)
	{
		super(serviceId);
		this.client = client;
		this.userId = userId;
	}

	public Void execute()
	throws CloudException, RestClientException
	{
	    client.userService.resetUserPassword(userId);
	    
	    return null;
	}

	@Override
	public Object call()
	throws CloudException, RestClientException
	{
		return execute();
	}
}
