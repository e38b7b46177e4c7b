/*
 * Wraps userService.fetchUserPolicy as a task. Three strings are stored in the constructor and
 * passed in the same order when call() runs execute(), which returns the InputStream unread.
 */
package com.ixdaria.afc.cloud.obs;

import com.ixdaria.afc.cloud.CloudServiceException;
import com.ixdaria.afc.cloud.restclient.RestClientException;

import java.io.InputStream;

class ObsStorageClient$GetUserPolicy extends ObsTask
{
	final String userId;
	final String serverId;
	/**
	 * ObsStorageClient fills userId, serverId and this field from its loginName, password and
	 * separator arguments, in that order.
	 */
	final String policyName;
	final ObsStorageClient client;

	ObsStorageClient$GetUserPolicy(ObsStorageClient client, String serviceId, String userId, String serverId, String policyName)
	{
		super(serviceId);
		this.client = client;
		this.userId = userId;
		this.serverId = serverId;
		this.policyName = policyName;
	}

	public InputStream execute()
	throws RestClientException, CloudServiceException
	{
	    return client.userService.fetchUserPolicy(userId, serverId, policyName);
	}

	@Override
	public Object call()
	throws RestClientException, CloudServiceException
	{
		return execute();
	}
}
