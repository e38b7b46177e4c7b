/*
 * Defers a passcode request. Four strings and a flag are stored at construction, and call() runs
 * execute(), which forwards them in that order to userService.sendMfaPasscode and returns its
 * String.
 */
package com.ixdaria.afc.cloud.obs;

import com.ixdaria.afc.cloud.CloudServiceException;
import com.ixdaria.afc.cloud.restclient.RestClientException;

class ObsStorageClient$SendMfaPasscode extends ObsTask
{
	final String userId;
	final String serverId;
	final String loginName;
	final String deviceId;
	/**
	 * Set from the wait argument of ObsStorageClient.sendMfaPasscode, whose type, password, salt
	 * and check fill the four string fields.
	 */
	final boolean useSms;
	final ObsStorageClient client;

	ObsStorageClient$SendMfaPasscode(ObsStorageClient client, String serviceId, String userId, String serverId, String loginName, String deviceId, boolean useSms)
	{
		super(serviceId);
		this.client = client;
		this.userId = userId;
		this.serverId = serverId;
		this.loginName = loginName;
		this.deviceId = deviceId;
		this.useSms = useSms;
	}

	public String execute()
	throws RestClientException, CloudServiceException
	{
	    return client.userService.sendMfaPasscode(userId, serverId, loginName, deviceId, useSms);
	}

	@Override
	public Object call()
	throws RestClientException, CloudServiceException
	{
		return execute();
	}
}
