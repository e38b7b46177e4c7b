/*
 * Captures the fourteen arguments of a backup-start log call so the runner can execute it. call()
 * forwards to execute(), which passes them in constructor order to remoteStorage.logStartBackup
 * and returns its Boolean.
 */
package com.ixdaria.afc.cloud.obs;

import com.ixdaria.afc.cloud.restclient.RestClientException;

import java.util.Map;

class ObsStorageClient$LogStartBackup extends ObsTask
{
	final String userId;
	final String serverId;
	final String deviceId;
	final String backupSetId;
	final boolean isFirst;
	final String jobName;
	final String jobId;
	final String hostName;
	/**
	 * ObsStorageClient.logStartBackup fills ipAddress, osName and message from its encKey,
	 * checksum and osName arguments. It fills isFirst, isIncremental and isEncrypted from
	 * isVersion9, isUploading and isOverride, so each value lands by position.
	 */
	final String ipAddress;
	final String osName;
	final boolean isIncremental;
	final String message;
	final boolean isEncrypted;
	final Map options;
	final ObsStorageClient client;

	ObsStorageClient$LogStartBackup(ObsStorageClient client, String serviceId, String userId, String serverId,
					String deviceId, String backupSetId, boolean isFirst, String jobName, String jobId, 
					String hostName, String ipAddress, String osName, boolean isIncremental, 
					String message, boolean isEncrypted, Map options)
	{
		super(serviceId);
		this.client = client;
		this.userId = userId;
		this.serverId = serverId;
		this.deviceId = deviceId;
		this.backupSetId = backupSetId;
		this.isFirst = isFirst;
		this.jobName = jobName;
		this.jobId = jobId;
		this.hostName = hostName;
		this.ipAddress = ipAddress;
		this.osName = osName;
		this.isIncremental = isIncremental;
		this.message = message;
		this.isEncrypted = isEncrypted;
		this.options = options;
	}

	public Boolean execute()
	throws RestClientException
	{
	    return client.remoteStorage.logStartBackup(userId, serverId, deviceId, backupSetId,
	    	isFirst, jobName, jobId, hostName, ipAddress, osName, isIncremental,
	    	message, isEncrypted, options);
	}

	@Override
	public Object call()
	throws RestClientException
	{
		return execute();
	}
}
