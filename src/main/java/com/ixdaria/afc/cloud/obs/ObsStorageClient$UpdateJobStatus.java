/*
 * Wraps remoteStorage.updateJobStatus as a task. Four strings and an option map are stored at
 * construction and passed in that order when call() runs execute(), which returns the Boolean
 * result.
 */
package com.ixdaria.afc.cloud.obs;

import com.ixdaria.afc.cloud.restclient.RestClientException;

import java.util.Map;

class ObsStorageClient$UpdateJobStatus extends ObsTask
{
	final String userId;
	final String serverId;
	/**
	 * ObsStorageClient fills this field from its separator argument.
	 */
	final String deviceId;
	final String jobId;
	final Map options;
	final ObsStorageClient client;

	ObsStorageClient$UpdateJobStatus(ObsStorageClient client, String serviceId, String userId, String serverId, String deviceId, String jobId, Map options)
	{
		super(serviceId);
		this.client = client;
		this.userId = userId;
		this.serverId = serverId;
		this.deviceId = deviceId;
		this.jobId = jobId;
		this.options = options;
	}

	public Boolean execute()
	throws RestClientException
	{
	    return client.remoteStorage.updateJobStatus(userId, serverId, deviceId, jobId, options);
	}

	@Override
	public Object call()
	throws RestClientException
	{
		return execute();
	}
}
