/*
 * A CloudException that names the storage's cloud as its first argument and no cause.
 */
package com.ixdaria.afc.cloud;

import com.ixdaria.afc.bfs.cloud.CloudException;

/**
 * The access info lacks what the storage needs (host, account, bucket).
 */
public class InvalidAccessInfoException extends CloudException
{
	public InvalidAccessInfoException(IAccessInfo accessInfo)
	{
		// A null access info still builds: the cloud name passed up is null and the message says
		// unknown storage.
		super(accessInfo == null ? null : accessInfo.getCloudName(), "Invalid access info for " + (accessInfo == null ? "unknown storage" : accessInfo.getCloudName()), null);
	}
}
