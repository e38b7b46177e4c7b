/*
 * Wraps an informative message, with or without details, as an AppMessage.
 */
package com.alrero.backup;

/**
 * An informative message.
 */
public class InfoMessage extends AppMessage
{
	public InfoMessage(String message)
	{
		super(message);
	}

	public InfoMessage(String message, String details)
	{
		super(message, details);
	}
}
