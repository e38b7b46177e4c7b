/*
 * A bucket-creation failure caused by the account's bucket cap, which it carries as a number.
 */
package com.ixdaria.afc.cloud;

/**
 * A bucket could not be created because the account already holds the most buckets it may.
 */
public class BucketLimitException extends BucketCreationException
{
	private final int limit;

	public BucketLimitException(int limit)
	{
		// The limit goes into the message, so a limit of 100 reads "... may (100)".
		super("The account already holds the most buckets it may (" + limit + ")");
		this.limit = limit;
	}

	public final int getMaxBuckets()
	{
		return limit;
	}
}
