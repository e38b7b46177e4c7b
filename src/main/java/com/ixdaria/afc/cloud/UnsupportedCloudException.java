/*
 * Reports a destination type with no manager, naming the access info's class and cloud name, or
 * "null" when none is given.
 */
package com.ixdaria.afc.cloud;

import com.ixdaria.afc.bfs.cloud.CloudException;

/**
 * No storage manager exists for this kind of destination.
 */
public class UnsupportedCloudException extends CloudException
{
	public UnsupportedCloudException(IAccessInfo accessInfo)
	{
		super("[CloudManager] Unsupported destination type: "
			+ (accessInfo == null ? "null" : accessInfo.getClass().getSimpleName() + " (" + accessInfo.getCloudName() + ")"));
	}
}
