/*
 * Checked failure of a REST call; as an IOException it reaches callers that handle I/O errors,
 * with an optional cause kept.
 */
package com.ixdaria.afc.cloud.restclient;

import java.io.IOException;

/**
 * Failure of a REST call to a storage service: not authenticated, not reachable, or refused.
 */
public class RestClientException extends IOException
{
	public RestClientException(String message)
	{
		super(message);
	}

	public RestClientException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
