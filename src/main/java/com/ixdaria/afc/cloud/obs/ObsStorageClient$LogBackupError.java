/*
 * Captures the arguments of a backup-error log call so the runner can execute it. call() forwards
 * to execute(), which passes all six stored values in constructor order to
 * remoteStorage.logBackupError and returns its Boolean.
 */
package com.ixdaria.afc.cloud.obs;

import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.restclient.RestClientException;

import java.util.Map;

class ObsStorageClient$LogBackupError extends ObsTask
{
	final String userId;
	final String serverId;
	final String deviceId;
	final String jobId;
	/**
	 * ObsStorageClient.logBackupError fills serverId, deviceId, jobId and this field from its
	 * deviceId, jobName, jobDate and errMsg arguments.
	 */
	final String message;
	final Map options;
	final ObsStorageClient client;

	ObsStorageClient$LogBackupError(ObsStorageClient client, String serviceId, String userId, 
		String serverId, String deviceId, String jobId,
		String message, Map options)
	{
		super(serviceId);
		this.client = client;
		this.userId = userId;
		this.serverId = serverId;
		this.deviceId = deviceId;
		this.jobId = jobId;
		this.message = message;
		this.options = options;
	}

    public Boolean execute()
	throws CloudException, RestClientException
	{
	    return client.remoteStorage.logBackupError(userId, serverId, deviceId,
	    	jobId, message, options);
	}

	@Override
	public Object call()
	throws CloudException, RestClientException
	{
		return execute();
	}
}
