package com.ixdaria.obc.core.action.cloud;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.LogEvent;
import com.ixdaria.afc.event.MessageEvent;
import com.ixdaria.obc.core.ObcRes;
import com.alrero.backupcmd.LineMessageHandler;

import java.util.ArrayList;

/**
 * An event handler for the output of the server system backup process.
 */
final class BackupMessageListener extends LineMessageHandler
{
	private LogEvent logEvent;

	private BackupSetEvent event;

	private ObcRes resources;

	private String messageKey, lastError = "";

	/**
	 * Keeps every distinct translated line for the listener's lifetime, so a repeated line is
	 * logged only once per run.
	 */
	private ArrayList sentMessages = new ArrayList();

	private final SystemBackupTask	task;

	BackupMessageListener(SystemBackupTask task, BackupSetEvent event, ObcRes resources, String messageKey, String executionStartString)
	{
		super();
		this.task = task;
		logEvent = new LogEvent();
		this.event = event;
		this.resources = resources;
		this.messageKey = messageKey;
	}

	/**
	 * The message handler part of the listener.
	 */
	public final void onInfoMessage(MessageEvent messageEvent)
	{
		String message = messageEvent.toString();
		// some backup logger just send out empty line. There is no reason to
		// keep them
		if (!"".equals(message))
		{
			message = resources.getMessage(messageKey, message);
			// The check compares the translated text, so two raw lines count as repeats only if
			// they translate alike.
			if (sentMessages.contains(message))
			{
				// repeated line
				return;
			}
			event.fireLogLocalInfoEvent(message);
			task.logInfo(message);
			event.fireLogServerInfoEvent(message);
			logEvent.text = message;
			event.fireLogBackupEvent(logEvent);
			// Recorded only after the line has been sent to every log.
			sentMessages.add(message);
		}
	}

	/**
	 * message handler for STDERROR
	 */
	public final void onError(MessageEvent messageEvent)
	{
		// Each stderr line replaces the previous one, so getError returns only the last.
		lastError = resources.getMessage(messageKey, messageEvent);
	}

	/**
	 * The unused handler of backup message event
	 */
	public final void onDone()
	{
		// unused
	}

	/**
	 * return error message string
	 */
	public final String getError()
	{
		return lastError;
	}
}
