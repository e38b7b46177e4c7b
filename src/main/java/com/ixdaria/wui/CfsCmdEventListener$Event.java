/*
 * Adds nothing to its parent but its type, which tells integrity check messages apart from backup
 * messages.
 */
package com.ixdaria.wui;

/** One message of a data integrity check job. */
public class CfsCmdEventListener$Event extends BackupCmdEventListener$Event
{
	public CfsCmdEventListener$Event(String message, String type, String destinationId)
	{
		super(message, type, destinationId);
	}
}
