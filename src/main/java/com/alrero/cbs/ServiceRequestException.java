/*
 * Checked exception that keeps the status and error code as final fields set once by the
 * constructor.
 */
package com.alrero.cbs;

/**
 * A request the cloud service answered with an error status. Carries the HTTP status and the
 * service's error code.
 */
public class ServiceRequestException extends Exception
{
	private final int statusCode;
	private final String errorCode;

	public ServiceRequestException(int statusCode, String errorCode, String message)
	{
		super(message);
		this.statusCode = statusCode;
		this.errorCode = errorCode;
	}

	/**
	 * Used when no service answer exists, for example a wrapped transport failure; the status is
	 * then 0 and the error code null.
	 */
	public ServiceRequestException(String message, Throwable cause)
	{
		super(message, cause);
		this.statusCode = 0;
		this.errorCode = null;
	}

	public int getStatusCode()
	{
		return statusCode;
	}

	public String getErrorCode()
	{
		return errorCode;
	}
}
