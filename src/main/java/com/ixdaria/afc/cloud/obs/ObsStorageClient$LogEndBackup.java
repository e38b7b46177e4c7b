/*
 * Captures the twelve arguments of a backup-end log call so the runner can execute it. call()
 * forwards to execute(), which passes them by position to remoteStorage.logEndBackup and returns
 * its Boolean.
 */
package com.ixdaria.afc.cloud.obs;

import com.ixdaria.afc.cloud.restclient.RestClientException;

import java.util.Map;

class ObsStorageClient$LogEndBackup extends ObsTask
{
	final String userId;
	final String serverId;
	final String deviceId;
	final String backupSetId;
	final boolean completed;
	final String jobName;
	final String jobId;
	/**
	 * ObsStorageClient.logEndBackup fills startTime, endTime and errorCount from its fileCount,
	 * byteCount and stat arguments. It fills completed and isIncremental from isVersion9 and
	 * isOverride. Values land by position, not by name.
	 */
	final long startTime;
	final long endTime;
	final int errorCount;
	final boolean isIncremental;
	final Map options;
	final ObsStorageClient client;

	ObsStorageClient$LogEndBackup(ObsStorageClient client, String serviceId, String userId,
		String serverId, String deviceId, String backupSetId, boolean completed, String jobName, 
		String jobId, long startTime, long endTime, int errorCount,
		boolean isIncremental, Map options)
	{
		super(serviceId);
		this.client = client;
		this.userId = userId;
		this.serverId = serverId;
		this.deviceId = deviceId;
		this.backupSetId = backupSetId;
		this.completed = completed;
		this.jobName = jobName;
		this.jobId = jobId;
		this.startTime = startTime;
		this.endTime = endTime;
		this.errorCount = errorCount;
		this.isIncremental = isIncremental;
		this.options = options;
	}

    public Boolean execute()
	throws RestClientException
	{
		return client.remoteStorage.logEndBackup(userId, serverId, deviceId, backupSetId,
	    	completed, jobName, jobId, startTime, endTime, errorCount,
	    	isIncremental, options);
	}

	@Override
	public Object call()
	throws RestClientException
	{
		return execute();
	}
}
