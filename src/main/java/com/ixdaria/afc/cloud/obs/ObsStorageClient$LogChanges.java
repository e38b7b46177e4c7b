/*
 * Defers a change-log call. The constructor stores a path, two long time values, a LogType, a URL,
 * a token, a job id and options, and call() runs execute(), which passes them in that order to
 * remoteStorage.logChanges and returns its Boolean.
 */
package com.ixdaria.afc.cloud.obs;

import com.ixdaria.afc.cloud.CloudServiceException;
import com.ixdaria.afc.cloud.local.IConstant.LogType;
import com.ixdaria.afc.cloud.restclient.RestClientException;

import java.util.Map;

class ObsStorageClient$LogChanges extends ObsTask
{
	final String path;
	/**
	 * Both timestamp and lastLogin pass through unchanged; this class does not interpret their
	 * units.
	 */
	final long timestamp;
	final LogType type;
	final String cloudUrl;
	final String token;
	final long lastLogin;
	final String jobId;
	final Map options;
	final ObsStorageClient client;

	ObsStorageClient$LogChanges(ObsStorageClient client, String serviceId, String path, long timestamp, LogType type, String cloudUrl, String token, long lastLogin, String jobId, Map options)
	{
		super(serviceId);
		this.client = client;
		this.path = path;
		this.timestamp = timestamp;
		this.type = type;
		this.cloudUrl = cloudUrl;
		this.token = token;
		this.lastLogin = lastLogin;
		this.jobId = jobId;
		this.options = options;
	}

    public Boolean execute()
	throws RestClientException, CloudServiceException
	{
		return client.remoteStorage.logChanges(path, timestamp, type, cloudUrl, token, lastLogin, jobId, options);
	}

	@Override
	public Object call()
	throws RestClientException, CloudServiceException
	{
		return execute();
	}
}
