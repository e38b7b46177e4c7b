/*
 * Keeps the rejected access info so a handler can tell which destination failed; the cloud name
 * goes to CloudException, the message names it.
 */
package com.ixdaria.afc.cloud;

import com.ixdaria.afc.bfs.cloud.CloudException;

/**
 * The storage rejected the credentials of this access info.
 */
public class InvalidCredentialException extends CloudException
{
	private final IAccessInfo accessInfo;

	public InvalidCredentialException(IAccessInfo accessInfo)
	{
		this(accessInfo, null);
	}

	public InvalidCredentialException(IAccessInfo accessInfo, Throwable cause)
	{
		// With a null access info the cloud name is null and the message reads "Invalid
		// credentials for unknown storage".
		super(accessInfo == null ? null : accessInfo.getCloudName(), "Invalid credentials for " + (accessInfo == null ? "unknown storage" : accessInfo.getCloudName()), cause);
		this.accessInfo = accessInfo;
	}

	public final IAccessInfo getAccessInfo()
	{
		return accessInfo;
	}
}
