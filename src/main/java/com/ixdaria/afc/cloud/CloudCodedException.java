package com.ixdaria.afc.cloud;

/**
 * Exception carrying a result code next to its message.
 */
public class CloudCodedException extends QuotaExceededException
{
	/**
	 * The result code goes to QuotaExceededException along with the message and cause.
	 */
	public CloudCodedException(String s, String resultCode, Throwable e)
	{
		super(s, resultCode, e);
	}
}
