/*
 * Sends job log messages to a set of JobProgressListeners, turning each level string into the
 * matching listener callback. The many log methods differ only in the level and source they pass
 * to fire. debug alone skips the listeners and prints to standard output.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.event.JobEvent;

import java.util.ArrayList;

/**
 * The log of a job (free-up, merge, reports): each message goes to the registered listeners as
 * a JobEvent whose source is the reporting method and whose content is the message.
 */
public class BaseSettings
{
	private final ArrayList listeners = new ArrayList();

	public final void addListener(JobProgressListener listener)
	{
		// A null listener is ignored, and a listener already present is not added twice.
		if (listener == null) return;
		synchronized (listeners)
		{
			if (!listeners.contains(listener)) listeners.add(listener);
		}
	}

	public final void removeListener(JobProgressListener listener)
	{
		synchronized (listeners)
		{
			listeners.remove(listener);
		}
	}

	private JobProgressListener[] listeners()
	{
		synchronized (listeners)
		{
			// Returns a copy taken under the lock, so fire calls listeners without holding it,
			// even if they add or remove listeners meanwhile.
			return (JobProgressListener[]) listeners.toArray(new JobProgressListener[listeners.size()]);
		}
	}

	private void fire(String level, String source, String message)
	{
		JobEvent e = new JobEvent(source, message);
		JobProgressListener[] l = listeners();
		for (int i = 0; i < l.length; i++)
		{
			// Any level other than ERROR, WARN or MESSAGE, including a misspelled one, is
			// delivered as info.
			if ("ERROR".equals(level)) l[i].errorEvent(e);
			else if ("WARN".equals(level)) l[i].warnEvent(e);
			else if ("MESSAGE".equals(level)) l[i].messageEvent(e);
			else l[i].infoEvent(e);
		}
	}

	public final void logStart(String source, String message)
	{
		fire("INFO", source, message);
	}

	public final void logEnd(String source, String message)
	{
		fire("INFO", source, message);
	}

	/**
	 * The end message at the level the job's outcome calls for ("ERROR", "WARN" or "INFO").
	 */
	public final void logEndWithLevel(String source, String message, String level)
	{
		fire(level, source, message);
	}

	public final void logInfo(String source, String message)
	{
		fire("INFO", source, message);
	}

	public final void logWarning(String source, String message)
	{
		fire("WARN", source, message);
	}

	public final void logWarning(String message)
	{
		// Uses an empty source, as do fireWarnEvent, fireErrorEvent and printMessage.
		fire("WARN", "", message);
	}

	public final void logError(String source, String message)
	{
		fire("ERROR", source, message);
	}

	public final void fireWarnEvent(String message)
	{
		fire("WARN", "", message);
	}

	public final void fireErrorEvent(String message)
	{
		fire("ERROR", "", message);
	}

	public final void info(String source, String message)
	{
		fire("INFO", source, message);
	}

	public final void warn(String source, String message)
	{
		fire("WARN", source, message);
	}

	/**
	 * A debug line: printed to the console, not sent to the listeners.
	 */
	public final void debug(String source, String message)
	{
		System.out.println(com.ixdaria.afc.util.LogHelper.getLogPrefix() + "[" + source + "] " + message);
	}

	/**
	 * A progress line for whoever shows the job; it is not logged.
	 */
	public final void printMessage(String message)
	{
		fire("MESSAGE", "", message);
	}
}
