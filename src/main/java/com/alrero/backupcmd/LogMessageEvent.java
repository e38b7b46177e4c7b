/*
 * Carries one log line as a BaseEvent, with the line's text as its value and the level kept beside
 * it.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.event.BaseEvent;

/**
 * A log line as an event: its value is the text, with the level it was logged at ("INFO", "WARN",
 * "ERROR").
 */
public class LogMessageEvent extends BaseEvent
{
	private final String level;

	public LogMessageEvent(Object source, String message, String level)
	{
		super(source, message);
		this.level = level;
	}

	public final String getLevel()
	{
		return level;
	}
}
