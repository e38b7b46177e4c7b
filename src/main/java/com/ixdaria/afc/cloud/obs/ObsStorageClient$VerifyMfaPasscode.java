/*
 * Defers a passcode check. Six strings are stored at construction, and when call() runs execute(),
 * they are passed in that order to userService.verifyMfaPasscode, whose String result is returned.
 */
package com.ixdaria.afc.cloud.obs;

import com.ixdaria.afc.cloud.CloudServiceException;
import com.ixdaria.afc.cloud.restclient.RestClientException;

class ObsStorageClient$VerifyMfaPasscode extends ObsTask
{
	final String userId;
	final String serverId;
	final String loginName;
	final String deviceId;
	/**
	 * ObsStorageClient.verifyMfaPasscode fills loginName, deviceId, passcode and token from its
	 * token, plain, wait and cloudUrl arguments.
	 */
	final String passcode;
	final String token;
	final ObsStorageClient client;

	ObsStorageClient$VerifyMfaPasscode(ObsStorageClient client, String serviceId, String userId, String serverId, String loginName, String deviceId, String passcode, String token)
	{
		super(serviceId);
		this.client = client;
		this.userId = userId;
		this.serverId = serverId;
		this.loginName = loginName;
		this.deviceId = deviceId;
		this.passcode = passcode;
		this.token = token;
	}

	public String execute()
	throws RestClientException, CloudServiceException
	{
	    return client.userService.verifyMfaPasscode(userId, serverId, loginName, deviceId,
	    	passcode, token);
	}

	@Override
	public Object call()
	throws RestClientException, CloudServiceException
	{
		return execute();
	}
}
