/*
 * Callback contract for a job's messages, with one method per level plus one for plain printed
 * lines.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.event.JobEvent;

import java.util.EventListener;

/**
 * Receives the messages of a job as its log (BaseSettings) sends them: the event's source is the
 * reporting method, its content the message. Start and end messages come as info (or at the
 * level given for the end); printed progress lines come as messages.
 */
public interface JobProgressListener extends EventListener
{
	void infoEvent(JobEvent e);

	void warnEvent(JobEvent e);

	void errorEvent(JobEvent e);

	void messageEvent(JobEvent e);
}
