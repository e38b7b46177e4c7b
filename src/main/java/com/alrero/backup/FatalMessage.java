/*
 * Wraps a fatal error message, with or without details, as an AppMessage.
 */
package com.alrero.backup;

/**
 * A fatal error; confirming it ends the application.
 */
public class FatalMessage extends AppMessage
{
	public FatalMessage(String message)
	{
		super(message);
	}

	public FatalMessage(String message, String details)
	{
		super(message, details);
	}
}
