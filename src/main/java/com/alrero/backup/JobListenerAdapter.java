/*
 * Gives empty bodies for all four on-methods, so a subclass overrides only what it handles while
 * JobListener's defaults still route into them.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.JobEvent;

/** A JobListener that ignores every event; subclasses take the ones they need. */
public abstract class JobListenerAdapter implements JobListener
{
	public void onInfoEvent(JobEvent e) {}

	public void onWarnEvent(JobEvent e) {}

	public void onErrorEvent(JobEvent e) {}

	public void onLogEvent(JobEvent e) {}
}
