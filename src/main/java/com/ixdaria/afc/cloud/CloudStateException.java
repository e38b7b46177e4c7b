/*
 * A StateException subtype built from a message alone, passed straight through.
 */
package com.ixdaria.afc.cloud;

public class CloudStateException extends StateException
{
	public CloudStateException(String message)
	{
		super(message);
	}
}
