/*
 * A CloudCodedException, so besides message and cause it carries the service's result code.
 */
package com.ixdaria.afc.cloud;

/**
 * The user's own storage quota is used up (as opposed to the quota of a group the user shares).
 */
public class CloudUserQuotaException extends CloudCodedException
{
	public CloudUserQuotaException(String s, String resultCode, Throwable e)
	{
		super(s, resultCode, e);
	}
}
