/*
 * Stores a user id and server id, which ObsStorageClient fills from its login and password
 * arguments. When run through call(), it returns the String that userService.recoverMfaPhoneNumber
 * produces for them.
 */
package com.ixdaria.afc.cloud.obs;

import com.ixdaria.afc.cloud.CloudServiceException;
import com.ixdaria.afc.cloud.restclient.RestClientException;

class ObsStorageClient$RecoverMfaPhoneNumber extends ObsTask
{
	final String userId;
	final String serverId;
	final ObsStorageClient client;

	ObsStorageClient$RecoverMfaPhoneNumber(ObsStorageClient client, String serviceId, String userId, String serverId)
	{
		super(serviceId);
		this.client = client;
		this.userId = userId;
		this.serverId = serverId;
	}

	public String execute()
	throws RestClientException, CloudServiceException
	{
	    return client.userService.recoverMfaPhoneNumber(userId, serverId);
	}

	@Override
	public Object call()
	throws RestClientException, CloudServiceException
	{
		return execute();
	}
}
