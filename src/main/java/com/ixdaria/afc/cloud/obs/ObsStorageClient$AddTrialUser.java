/*
 * Wraps one userService.addTrialUser call as a task. The constructor stores the six strings, and
 * call() runs execute(), which forwards them in the same order.
 */
package com.ixdaria.afc.cloud.obs;

import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.restclient.RestClientException;

class ObsStorageClient$AddTrialUser extends ObsTask
{
	final String userId;
	final String serverId;
	final String email;
	final String name;
	final String company;
	final String phone;
	final ObsStorageClient client;

	ObsStorageClient$AddTrialUser(ObsStorageClient client, String serviceId, String userId,
		String serverId, String email, String name, String company, String phone)
	{
		super(serviceId);
		this.client = client;
		this.userId = userId;
		this.serverId = serverId;
		this.email = email;
		this.name = name;
		this.company = company;
		this.phone = phone;
	}

	public Void execute()
	throws CloudException, RestClientException
	{
	    client.userService.addTrialUser(userId, serverId, email, name, company, phone);
		// Void has no instances, so null is the only value this method can return once the call
		// succeeds.
		return null;
	}

	@Override
	public Object call()
	throws CloudException, RestClientException
	{
		return execute();
	}
}
