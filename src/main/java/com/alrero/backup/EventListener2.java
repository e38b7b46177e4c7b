/*
 * Sends each info, warning or error of a utility job to two places: the current run's EventGroup
 * file and the job manager's log under this listener's name. Either target may be null and is then
 * skipped. JobEvents are turned into Events and routed through the overridable onX methods.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.Event;
import com.ixdaria.afc.event.JobEvent;

/**
 * The listener of a utility job (space free-up, integrity check): each message of the job's log
 * goes to the run's log file (its EventGroup) and to the job manager's log under the job's name.
 */
public class EventListener2 extends JobListenerAdapter
{
	private final JobManager jobManager;
	private final String name;
	/**
	 * Not final: setEventGroup swaps it between runs and later messages go to the new file.
	 */
	private EventGroup eventGroup;

	public EventListener2(JobManager jobManager, EventGroup eventGroup, String name)
	{
		this.jobManager = jobManager;
		this.eventGroup = eventGroup;
		this.name = name;
	}

	/** The log file of the next run. */
	public final void setEventGroup(EventGroup eventGroup)
	{
		this.eventGroup = eventGroup;
	}

	public void onInfo(Event e) { log("INFO", e); }

	public void onWarning(Event e) { log("WARN", e); }

	public void onError(Event e) { log("ERROR", e); }

	private void log(String level, Event e)
	{
		// Null content is logged as the text "null".
		String message = String.valueOf(e.getContent());
		if (eventGroup != null) eventGroup.log(level, message);
		// The event source as text, the job's name and the level-prefixed message go to the job
		// manager.
		if (jobManager != null) jobManager.logMessage(String.valueOf(e.getSource()), name, "[" + level + "] " + message);
	}

	/**
	 * Rebuilt as an Event and passed through onInfo, so a subclass's override sees both kinds of
	 * event.
	 */
	public final void onInfoEvent(JobEvent e) { onInfo(new Event(e.getSource(), e.getContent())); }

	public final void onWarnEvent(JobEvent e) { onWarning(new Event(e.getSource(), e.getContent())); }

	public final void onErrorEvent(JobEvent e) { onError(new Event(e.getSource(), e.getContent())); }
}
