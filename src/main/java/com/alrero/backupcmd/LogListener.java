/*
 * Splits job log lines by level into two hooks that do nothing until a subclass overrides them.
 * close and getLogWriter also have defaults that do nothing or return none.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.event.LogMessage;

import java.util.EventListener;

/**
 * Receives the log lines of a job: onLog hands a line of level "ERROR" to logError and any other
 * to logInfo (the line's text is the message, its level the type); close ends the log.
 */
public abstract class LogListener implements EventListener
{
	public void onLog(String message, String level)
	{
		LogMessage msg = new LogMessage(level, message);
		// The match is exact and case-sensitive, so "error" or "WARN" go to logInfo.
		if ("ERROR".equals(level))
		{
			logError(msg);
		}
		else
		{
			logInfo(msg);
		}
	}

	public void logInfo(LogMessage msg)
	{
	}

	public void logError(LogMessage msg)
	{
	}

	public void close()
	{
	}

	/** The file the listener writes the job's log to; null for a listener that keeps none. */
	public JobLogger getLogWriter()
	{
		return null;
	}
}
