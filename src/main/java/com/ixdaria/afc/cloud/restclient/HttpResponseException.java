/*
 * Carries the HTTP status code and reason phrase alongside the message of a failed call.
 */
package com.ixdaria.afc.cloud.restclient;

/**
 * The service answered with an HTTP error status. The message is the response body (or the
 * reason phrase when there is none); a status code of 0 means no response was received.
 */
public class HttpResponseException extends StorageServiceException
{
	private final int statusCode;

	private final String statusText;

	/**
	 * Builds an error that has no response, so the status is 0 and there is no status text.
	 */
	public HttpResponseException(String message)
	{
		// Status 0 here is also what authenticate() uses when the token fetch itself throws.
		this(0, null, message);
	}

	public HttpResponseException(int statusCode, String statusText, String message)
	{
		super(message);
		this.statusCode = statusCode;
		this.statusText = statusText;
	}

	public final int getStatusCode()
	{
		return statusCode;
	}

	public final String getStatusText()
	{
		return statusText;
	}
}
