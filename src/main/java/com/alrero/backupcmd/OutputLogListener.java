/*
 * Turns line events from a tool's output into backup log entries: logInfoEvent and logWarnEvent
 * each format the line through messageKey and fire it on the event. A null event makes the
 * listener do nothing. Lines that are empty or whitespace-only are never logged.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.LineEvent;
import com.ixdaria.obc.core.ObcRes;

/**
 * Writes the output of an external backup tool into the backup log: the start message first,
 * then every output line as an info entry and every error line as a warning, each through the
 * given message (e.g. "BS_SYS_STATE_BACKUP_OUTPUT").
 */
final class OutputLogListener extends EventListenerBase
{
	private final BackupSetEvent event;
	private final ObcRes messages;
	private final String messageKey;

	OutputLogListener(BackupSetEvent event, ObcRes messages, String messageKey, String startMessage)
	{
		this.event = event;
		this.messages = messages;
		this.messageKey = messageKey;
		// The start message is logged once, at construction, and only when it is non-empty.
		if (event != null && startMessage != null && startMessage.length() > 0)
		{
			event.fireLogInfoEvent(startMessage);
		}
	}

	public final void logInfoEvent(LineEvent e)
	{
		// String.valueOf turns null content into the text "null", which is then logged like any
		// other line.
		String line = String.valueOf(e.getContent());
		if (event != null && line.trim().length() > 0)
		{
			event.fireLogInfoEvent(messages.getMessage(messageKey, line));
		}
	}

	public final void logWarnEvent(LineEvent e)
	{
		String line = String.valueOf(e.getContent());
		if (event != null && line.trim().length() > 0)
		{
			event.fireLogWarnEvent(messages.getMessage(messageKey, line));
		}
	}
}
