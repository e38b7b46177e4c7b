/*
 * Carries whether the user must confirm the message or is only told of it.
 */
package com.alrero.backup;

/**
 * A message the user confirms, or (when no confirmation is required) only is notified of.
 */
public class ConfirmMessage extends AppMessage
{
	private final boolean confirmRequired;

	public ConfirmMessage(String message, boolean confirmRequired)
	{
		super(message);
		this.confirmRequired = confirmRequired;
	}

	public boolean isConfirmRequired()
	{
		return confirmRequired;
	}
}
