/*
 * The three log callbacks all lead into addEvent, which counts by kind, stamps the time and
 * appends an event built by newEvent; the progress callback only moves the completion figure. The
 * state lives in public fields, and the event list may be swapped for one shared with the job.
 */
package com.ixdaria.wui;

import com.ixdaria.afc.event.BackupSetEventAdapter;

/**
 * Follows the events of one backup (one destination, or the whole set) for the web UI: counts the
 * errors and warnings, keeps the completion and the last message, and adds each log message to
 * the job's event list.
 */
public class BackupCmdEventListener extends BackupSetEventAdapter
{
	public String clientName;
	public String jobName;
	public String destinationId;
	public int errorCount = 0;
	public int warningCount = 0;
	public int completion = 0;
	public long lastUpdate = 0;
	public String lastMessage = "";
	/**
	 * A list of its own until setEventList replaces it, for instance with the job's shared list.
	 */
	private EventList eventList = new EventList();

	/**
	 * Static, so it builds an event without a listener, and the event has no destination.
	 */
	public static BackupCmdEventListener$Event createEvent(String message, String type)
	{
		return new BackupCmdEventListener$Event(message, type, "");
	}

	public void setEventList(EventList<? extends BackupCmdEventListener$Event> eventList)
	{
		this.eventList = eventList;
	}

	/**
	 * The hook addEvent uses; a subclass overrides it to store its own event type, with this
	 * listener's destination.
	 */
	protected BackupCmdEventListener$Event newEvent(String message, String type)
	{
		return new BackupCmdEventListener$Event(message, type, destinationId);
	}

	/** Adds a message of the given kind ("info", "warn", "erro") and counts it. */
	public void addEvent(String message, String type)
	{
		// Only "erro" and "warn" are counted; "info" or any other kind is still stored but counts
		// nothing, so two warnings and one error give warningCount 2 and errorCount 1.
		if ("erro".equals(type))
		{
			errorCount++;
		}
		else if ("warn".equals(type))
		{
			warningCount++;
		}
		// Every kind replaces the last message, not only errors.
		lastMessage = message;
		lastUpdate = System.currentTimeMillis();
		eventList.add(newEvent(message, type));
	}

	public void onLogInfo(Object message)
	{
		// String.valueOf turns a null message into "null" rather than failing.
		addEvent(String.valueOf(message), "info");
	}

	public void onLogWarn(Object message)
	{
		addEvent(String.valueOf(message), "warn");
	}

	public void onLogError(Object message)
	{
		addEvent(String.valueOf(message), "erro");
	}

	public void onSetTotalPercent(Integer percent)
	{
		// A null percent keeps the previous completion but still refreshes lastUpdate.
		completion = percent == null ? completion : percent;
		lastUpdate = System.currentTimeMillis();
	}
}
