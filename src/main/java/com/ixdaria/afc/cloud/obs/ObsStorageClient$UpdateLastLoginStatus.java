/*
 * Defers a login-status update. The constructor stores three strings, a device type and a long
 * time value, and call() runs execute(), which passes them in that order to
 * userService.updateLastLoginStatus and returns its String.
 */
package com.ixdaria.afc.cloud.obs;

import com.ixdaria.afc.cloud.CloudServiceException;
import com.ixdaria.afc.cloud.restclient.RestClientException;

class ObsStorageClient$UpdateLastLoginStatus extends ObsTask
{
	final String userId;
	final String serverId;
	/**
	 * ObsStorageClient fills userId, serverId and this field from its login, password and cloudUrl
	 * arguments, and fills timestamp from lastLogin.
	 */
	final String loginName;
	final IConstant.DeviceType deviceType;
	final long timestamp;
	final ObsStorageClient client;

	ObsStorageClient$UpdateLastLoginStatus(ObsStorageClient client, String serviceId, String userId, String serverId, String loginName, IConstant.DeviceType deviceType, long timestamp)
	{
		super(serviceId);
		this.client = client;
		this.userId = userId;
		this.serverId = serverId;
		this.loginName = loginName;
		this.deviceType = deviceType;
		this.timestamp = timestamp;
	}

	public String execute()
	throws RestClientException, CloudServiceException
	{
	    return client.userService.updateLastLoginStatus(userId, serverId, loginName,
	    	deviceType, timestamp);
	}

	@Override
	public Object call()
	throws RestClientException, CloudServiceException
	{
		return execute();
	}
}
