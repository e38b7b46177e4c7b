/*
 * Message type whose details are shown in full.
 */
package com.alrero.backup;

/**
 * A message with details shown in full.
 */
public class DetailMessage extends AppMessage
{
	public DetailMessage(String message)
	{
		super(message);
	}

	public DetailMessage(String message, String details)
	{
		super(message, details);
	}
}
