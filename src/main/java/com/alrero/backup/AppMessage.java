/*
 * An immutable pair of a message and its optional details. The one-argument constructor leaves the
 * details null, so readers of getDetails must allow for null.
 */
package com.alrero.backup;

/**
 * A message of the client to its user; the main frame shows it by its kind (the subclass).
 */
public class AppMessage
{
	private final String message;
	private final String details;

	public AppMessage(String message)
	{
		this(message, null);
	}

	public AppMessage(String message, String details)
	{
		this.message = message;
		this.details = details;
	}

	public String getMessage()
	{
		return message;
	}

	public String getDetails()
	{
		return details;
	}
}
