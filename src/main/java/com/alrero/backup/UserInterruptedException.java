/*
 * Signals that the user stopped a restore or declined a question it needs.
 */
package com.alrero.backup;

/**
 * The user stopped a restore, or declined a question it cannot go on without.
 */
public class UserInterruptedException extends Exception
{
	public UserInterruptedException(String message)
	{
		super(message);
	}
}
