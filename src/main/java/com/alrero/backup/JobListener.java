/*
 * Maps the JobProgressListener event methods onto four on-methods through default methods, so an
 * implementer writes only onInfoEvent, onWarnEvent, onErrorEvent and onLogEvent.
 */
package com.alrero.backup;

import com.alrero.backupcmd.JobProgressListener;
import com.ixdaria.afc.event.JobEvent;

/**
 * A listener of a job's log (JobLogger): info, warning and error messages, and log events. It is
 * a JobProgressListener, the listener type of the log the job's workers write to.
 */
public interface JobListener extends JobProgressListener
{
	void onInfoEvent(JobEvent e);

	void onWarnEvent(JobEvent e);

	void onErrorEvent(JobEvent e);

	void onLogEvent(JobEvent e);

	/**
	 * infoEvent, warnEvent and errorEvent pass the event on unchanged to their on-counterparts.
	 */
	default void infoEvent(JobEvent e) { onInfoEvent(e); }

	default void warnEvent(JobEvent e) { onWarnEvent(e); }

	default void errorEvent(JobEvent e) { onErrorEvent(e); }

	/** A progress line: shown as info. */
	default void messageEvent(JobEvent e) { onInfoEvent(e); }
}
