/*
 * Wraps userService.locateBackupServer as a task. A user id, server id and device id are captured
 * at construction and passed in that order when call() runs execute(), which returns the
 * InputStream unread.
 */
package com.ixdaria.afc.cloud.obs;

import com.ixdaria.afc.cloud.CloudServiceException;
import com.ixdaria.afc.cloud.restclient.RestClientException;

import java.io.InputStream;

class ObsStorageClient$LocateObs extends ObsTask
{
	final String userId;
	final String serverId;
	/**
	 * Filled from the options string argument of ObsStorageClient.locateObs.
	 */
	final String deviceId;
	final ObsStorageClient client;

	ObsStorageClient$LocateObs(ObsStorageClient client, String serviceId, String userId, String serverId, String deviceId)
	{
		super(serviceId);
		this.client = client;
		this.userId = userId;
		this.serverId = serverId;
		this.deviceId = deviceId;
	}

	public InputStream execute()
	throws RestClientException, CloudServiceException
	{
	    return client.userService.locateBackupServer(userId, serverId, deviceId);
	}

	@Override
	public Object call()
	throws RestClientException, CloudServiceException
	{
		return execute();
	}
}
