/*
 * Defers a job-start info log call. Seven values are stored in the constructor, and call() runs
 * execute(), which passes them in that order to remoteStorage.logStartInfo and returns its
 * Boolean.
 */
package com.ixdaria.afc.cloud.obs;

import com.ixdaria.afc.cloud.restclient.RestClientException;

import java.util.Map;

class ObsStorageClient$LogStartInfo extends ObsTask
{
	final String userId;
	final String serverId;
	final String deviceId;
	/**
	 * Filled from the checksum argument of ObsStorageClient.logStartInfo, while jobName and
	 * hostName receive its jobId and hostName.
	 */
	final String jobId;
	final String jobName;
	final String hostName;
	final Map options;
	final ObsStorageClient client;

	ObsStorageClient$LogStartInfo(ObsStorageClient client, String serviceId, String userId, 
		String serverId, String deviceId, String jobId, String jobName, 
		String hostName, Map options)
	{
		super(serviceId);
		this.client = client;
		this.userId = userId;
		this.serverId = serverId;
		this.deviceId = deviceId;
		this.jobId = jobId;
		this.jobName = jobName;
		this.hostName = hostName;
		this.options = options;
	}

	public Boolean execute()
	throws RestClientException
	{
	    return client.remoteStorage.logStartInfo(userId, serverId, deviceId, jobId,
	    	jobName, hostName, options);
	}

	@Override
	public Object call()
	throws RestClientException
	{
		return execute();
	}
}
