/*
 * Defers a profile fetch. The constructor stores five strings and a refresh flag, and call() runs
 * execute(), which forwards them in the same order to userService.fetchUserProfile and returns the
 * resulting InputStream without reading it.
 */
package com.ixdaria.afc.cloud.obs;

import com.ixdaria.afc.cloud.CloudServiceException;
import com.ixdaria.afc.cloud.restclient.RestClientException;

import java.io.InputStream;

class ObsStorageClient$GetUserProfile extends ObsTask
{
	final String userId;
	final String serverId;
	final String loginName;
	final String password;
	final String version;
	/**
	 * Set from the isFullProfile argument of ObsStorageClient.getUserProfile, while loginName,
	 * password and version receive its separator, profName and profVersion.
	 */
	final boolean refresh;
	final ObsStorageClient client;

	ObsStorageClient$GetUserProfile(ObsStorageClient client, String serviceId, String userId, String serverId, String loginName, String password, String version, boolean refresh)
	{
		super(serviceId);
		this.client = client;
		this.userId = userId;
		this.serverId = serverId;
		this.loginName = loginName;
		this.password = password;
		this.version = version;
		this.refresh = refresh;
	}

	public InputStream execute()
	throws RestClientException, CloudServiceException
	{
	    return client.userService.fetchUserProfile(userId, serverId, loginName,
	    	password, version, refresh);
	}

	@Override
	public Object call()
	throws RestClientException, CloudServiceException
	{
		return execute();
	}
}
