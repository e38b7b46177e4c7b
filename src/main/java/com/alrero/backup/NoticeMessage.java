/*
 * Carries a notice's message, with optional details, through the AppMessage constructors.
 */
package com.alrero.backup;

/**
 * A notice the user acknowledges.
 */
public class NoticeMessage extends AppMessage
{
	public NoticeMessage(String message)
	{
		super(message);
	}

	public NoticeMessage(String message, String details)
	{
		super(message, details);
	}
}
