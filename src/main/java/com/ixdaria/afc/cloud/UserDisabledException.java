/*
 * Signals a disabled account as a NoRetryException; the no-argument form supplies a fixed default
 * message.
 */
package com.ixdaria.afc.cloud;

/**
 * The account has been disabled
 * 
 */
public class UserDisabledException extends NoRetryException
{
	public UserDisabledException()
	{
		this("[UserDisabledExpt] No exception messages defined");
	}
	
	public UserDisabledException(String msg)
	{
		super(msg);
	}
}
