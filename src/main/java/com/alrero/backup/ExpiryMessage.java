/*
 * Carries an expiry message together with the message-panel option it is shown with, which
 * getOption reads back.
 */
package com.alrero.backup;

/**
 * The licence expires or has expired; shown at most once a day. The option is the message
 * panel's option set (0 OK, 1 OK and buy).
 */
public class ExpiryMessage extends AppMessage
{
	private final int option;

	public ExpiryMessage(String message, int option)
	{
		super(message);
		this.option = option;
	}

	public int getOption()
	{
		return option;
	}
}
