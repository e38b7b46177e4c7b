package com.ixdaria.afc.cloud;

/**
 * Represents an underlying exception wrapped with a message.
 */
public class CloudWrappedException extends NoRetryException
{
	/**
	 * Message and cause are passed unchanged to NoRetryException.
	 */
	public CloudWrappedException(String msg, Throwable x)
	{
		super(msg, x);
	}
}
