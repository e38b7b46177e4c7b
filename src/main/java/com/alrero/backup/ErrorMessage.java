/*
 * Error message type; confirming it ends the application.
 */
package com.alrero.backup;

/**
 * An error; confirming it ends the application.
 */
public class ErrorMessage extends AppMessage
{
	public ErrorMessage(String message)
	{
		super(message);
	}

	public ErrorMessage(String message, String details)
	{
		super(message, details);
	}
}
