/*
 * Marks a server reply rejecting the session key, so callers can catch it apart from other
 * CloudCmdException failures.
 */
package com.alrero.backup;

final public class IncorrectSessionKeyException extends CloudCmdException
{
	public IncorrectSessionKeyException(String sMessage)
	{
		super(sMessage);
	}
}
