/*
 * Checked exception that carries the server's error text as its message.
 */
package com.alrero.backup;

/**
 * The cloud server answered a command with an error; the message is the server's.
 */
public class CloudCmdException extends Exception
{
	public CloudCmdException(String message)
	{
		super(message);
	}
}
