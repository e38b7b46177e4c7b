/*
 * Keeps the refused location so a handler can show it or ask for another.
 */
package com.ixdaria.afc.cloud;

import com.ixdaria.afc.bfs.cloud.CloudException;

/**
 * The storage location (region, bucket location) of the access info is not valid.
 */
public class InvalidLocationException extends CloudException
{
	private final String location;

	public InvalidLocationException(IAccessInfo accessInfo, String location)
	{
		this(accessInfo, location, null);
	}

	public InvalidLocationException(IAccessInfo accessInfo, String location, Throwable cause)
	{
		// Example: location "mars-1" for an access info whose cloud name is "S3" gives the
		// message: Invalid location "mars-1" for S3; a null location prints as "null".
		super(accessInfo == null ? null : accessInfo.getCloudName(), "Invalid location \"" + location + "\" for " + (accessInfo == null ? "unknown storage" : accessInfo.getCloudName()), cause);
		this.location = location;
	}

	public final String getLocation()
	{
		return location;
	}
}
