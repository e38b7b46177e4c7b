/*
 * Only the event type differs from its parent: both of its factory methods build
 * CfsCmdEventListener$Event.
 */
package com.ixdaria.wui;

/** Follows the events of a data integrity check for the web UI, as BackupCmdEventListener does for a backup. */
public class CfsCmdEventListener extends BackupCmdEventListener
{
	/**
	 * Hides the parent's static createEvent; which one runs depends on the class named in the
	 * call.
	 */
	public static CfsCmdEventListener$Event createEvent(String message, String type)
	{
		return new CfsCmdEventListener$Event(message, type, "");
	}

	@Override
	protected CfsCmdEventListener$Event newEvent(String message, String type)
	{
		// addEvent calls this, so every message this listener stores is a check event.
		return new CfsCmdEventListener$Event(message, type, destinationId);
	}
}
