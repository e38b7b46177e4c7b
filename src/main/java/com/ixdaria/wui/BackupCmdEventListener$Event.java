/*
 * An immutable record built by the listeners, one per logged message; its time is taken at
 * construction, so it marks when the listener added it.
 */
package com.ixdaria.wui;

/**
 * One message of a web-UI job: its text, its kind ("info", "warn" or "erro"), the time it came and
 * the destination it is about ("" for the whole job).
 */
public class BackupCmdEventListener$Event
{
	public final String message;
	public final String type;
	public final long time = System.currentTimeMillis();
	public final String destinationId;

	public BackupCmdEventListener$Event(String message, String type, String destinationId)
	{
		this.message = message;
		this.type = type;
		// Null becomes "", so a message with no destination reads the same as one about the whole
		// job.
		this.destinationId = destinationId == null ? "" : destinationId;
	}

	@Override
	public String toString()
	{
		// Kind then text, for example "warn Disk low".
		return type + " " + message;
	}
}
