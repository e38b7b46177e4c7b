/*
 * Carries a warning's message, with optional details, through the AppMessage constructors.
 */
package com.alrero.backup;

/**
 * A warning; confirming it ends the application.
 */
public class WarningMessage extends AppMessage
{
	public WarningMessage(String message)
	{
		super(message);
	}

	public WarningMessage(String message, String details)
	{
		super(message, details);
	}
}
