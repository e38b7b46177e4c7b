/*
 * Declares six callbacks, one per way a log event arrives, each receiving the event as an
 * EventMessage.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.event.EventMessage;

/**
 * Receives events to log: by level, with their own category and level, or as plain messages.
 */
public interface LogEventListener
{
	void infoEvent(EventMessage event);

	void warnEvent(EventMessage event);

	void errorEvent(EventMessage event);

	void categorizedEvent(EventMessage event);

	void logEvent(EventMessage event);

	void logMessage(EventMessage event);
}
