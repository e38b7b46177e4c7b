/*
 * Carries the refused name prefix both as the message and as a readable field.
 */
package com.ixdaria.afc.cloud;

import com.ixdaria.afc.bfs.cloud.CloudException;

/**
 * A bucket name that starts with a prefix the service keeps for itself.
 */
public class BucketNameStartException extends CloudException
{
	private final String prefix;

	public BucketNameStartException(String prefix)
	{
		// The prefix alone becomes the message.
		super(prefix);
		this.prefix = prefix;
	}

	public final String getPrefix()
	{
		return prefix;
	}
}
