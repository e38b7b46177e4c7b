/*
 * Defers a job-end info log call. Eleven values are captured in the constructor, and when call()
 * runs, execute() forwards them in the same order to remoteStorage.logEndInfo and returns its
 * Boolean.
 */
package com.ixdaria.afc.cloud.obs;

import com.ixdaria.afc.cloud.restclient.RestClientException;

import java.util.Map;

class ObsStorageClient$LogEndInfo extends ObsTask
{
	final String userId;
	final String serverId;
	final String deviceId;
	final String jobId;
	final String jobName;
	final String hostName;
	/**
	 * ObsStorageClient.logEndInfo fills hostName and this field from its jobName and status
	 * arguments. It fills startTime, endTime and errorCount from fileCount, byteCount and stat.
	 */
	final String message;
	final long startTime;
	final long endTime;
	final int errorCount;
	final Map options;
	final ObsStorageClient client;

	ObsStorageClient$LogEndInfo(ObsStorageClient client, String serviceId, String userId, 
		String serverId, String deviceId, String jobId, String jobName, 
		String hostName, String message, long startTime, long endTime, 
		int errorCount, Map options)
	{
		super(serviceId);
		this.client = client;
		this.userId = userId;
		this.serverId = serverId;
		this.deviceId = deviceId;
		this.jobId = jobId;
		this.jobName = jobName;
		this.hostName = hostName;
		this.message = message;
		this.startTime = startTime;
		this.endTime = endTime;
		this.errorCount = errorCount;
		this.options = options;
	}

	public Boolean execute()
	throws RestClientException
	{
	    return client.remoteStorage.logEndInfo(userId, serverId, deviceId, jobId, jobName,
	    	hostName, message, startTime, endTime, errorCount, options);
	}

	@Override
	public Object call()
	throws RestClientException
	{
		return execute();
	}
}
