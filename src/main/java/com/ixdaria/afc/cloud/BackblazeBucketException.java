/*
 * Carries the refused bucket name both as the message and as a field callers can read.
 */
package com.ixdaria.afc.cloud;

import com.ixdaria.afc.bfs.cloud.CloudException;

/**
 * A bucket name that the Backblaze service refuses.
 */
public class BackblazeBucketException extends CloudException
{
	private final String bucketName;

	public BackblazeBucketException(String bucketName)
	{
		// The bucket name itself becomes the exception message.
		super(bucketName);
		this.bucketName = bucketName;
	}

	public final String getBucketName()
	{
		return bucketName;
	}
}
