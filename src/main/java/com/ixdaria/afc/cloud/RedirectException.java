/*
 * Carries a storage redirect: the bucket whose requests must move, the endpoint to send them to,
 * and the server's message.
 */
package com.ixdaria.afc.cloud;

import com.ixdaria.afc.bfs.cloud.CloudException;

/**
 * The storage asks that the requests of a bucket be sent to another endpoint.
 */
public class RedirectException extends CloudException
{
	private final String bucket;
	private final String endpoint;

	public RedirectException(String bucket, String endpoint, String msg)
	{
		// Only the message goes to the superclass; the bucket and endpoint are reachable only
		// through the getters.
		super(msg);
		this.bucket = bucket;
		this.endpoint = endpoint;
	}

	public final String getBucket()
	{
		return bucket;
	}

	public final String getEndpoint()
	{
		return endpoint;
	}
}
