/*
 * Gives the job's listeners empty handlers for every output line and for the command's end, so a
 * listener that ignores output needs no code for it.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.event.LineEvent;

import java.util.EventListener;

/**
 * Base of the job's event listeners. Events are delivered by handler name (afc.event), so a
 * subclass writes only the handlers it needs; the handlers of a command's output (one event per
 * output or error line, and the end of the command) do nothing unless overridden.
 */
public abstract class EventListenerBase implements EventListener
{
	/**
	 * Protected, so instances come only from subclasses; there is no state to set up.
	 */
	protected EventListenerBase()
	{
	}

	/** A line the command wrote to its standard output. */
	public void logInfoEvent(LineEvent e)
	{
	}

	/** A line the command wrote to its error output. */
	public void logWarnEvent(LineEvent e)
	{
	}

	/** The command ended. */
	public void onFinish()
	{
	}
}
