/*
 * A RedirectException for a bucket whose requests must be re-sent to a temporary endpoint; the
 * message names both.
 */
package com.ixdaria.afc.cloud;

public class TemporaryRedirectException extends RedirectException
{
	public TemporaryRedirectException(String bucket, String endpoint)
	{
		super(bucket, endpoint, "[CloudException.TemporaryRedirectExpt] Requests of bucket " +
				"'" + bucket + "' has to be re-sent to the specified temporary endpoint: " + endpoint
			);
	}
	
}
