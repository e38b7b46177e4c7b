package com.ixdaria.afc.cloud;

/**
 * Unchecked exception wrapping an underlying cause.
 */
public class CloudRuntimeException extends RuntimeException
{
	/**
	 * Unchecked, so callers need not declare it. Message and cause pass through.
	 */
	public CloudRuntimeException(String msg, Throwable e)
	{
		super(msg, e);
	}
}
