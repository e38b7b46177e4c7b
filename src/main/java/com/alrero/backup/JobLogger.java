/*
 * Gives utility jobs their own names for BaseSettings' logging calls. Every method is a one-line
 * delegation, so several names end in the same call.
 */
package com.alrero.backup;

import com.alrero.backupcmd.BaseSettings;

/**
 * The log of one run of a utility job (space free-up, integrity check): the job's start, end,
 * status and its messages go to the registered listeners as job events.
 */
public class JobLogger extends BaseSettings
{
	/**
	 * Uses an empty source; fireInfoEvent ends here too.
	 */
	public final void logInfo(String message) { logInfo("", message); }

	public final void logJobStart(String source, String description) { logStart(source, description); }

	/** The outcome of the run at its level ("ERROR", "WARN" or "INFO"). */
	public final void logJobStatus(String source, String status, String level) { logEndWithLevel(source, status, level); }

	/**
	 * logJobStatus and logWithLevel both end in logEndWithLevel, with the level passed through
	 * unchanged.
	 */
	public final void logWithLevel(String source, String message, String level) { logEndWithLevel(source, message, level); }

	/**
	 * logJobEnd and logSummary both close the run through logEnd.
	 */
	public final void logJobEnd(String source, String description) { logEnd(source, description); }

	public final void logSummary(String source, String message) { logEnd(source, message); }

	/** A run that could not go on (another run holds the set). */
	public final void logIssue(String source, String message) { logError(source, message); }

	/**
	 * An interruption is logged at warning level, as abort is.
	 */
	public final void logInterrupted(String source, String message) { logWarning(source, message); }

	/** A progress line of the run, and a detail line below it. */
	public final void printStatus(String message) { printMessage(message); }

	/**
	 * printStatus, printDetail and writeLog all end in printMessage, so a detail line carries no
	 * mark of its own.
	 */
	public final void printDetail(String message) { printMessage(message); }

	/** A line of the run's log (the integrity check's names for printDetail and logInfo). */
	public final void writeLog(String message) { printDetail(message); }

	public final void fireInfoEvent(String message) { logInfo(message); }

	/** The run was stopped from outside. */
	public final void abort(String message) { logWarning("", message); }
}
