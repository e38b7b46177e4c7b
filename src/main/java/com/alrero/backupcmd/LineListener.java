/*
 * Passes an external command's output to registered listeners, with this object as each event's
 * source. Standard output lines go to logInfoEvent, error lines to logWarnEvent, and the end of
 * the command to onFinish.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.event.LineEvent;

import java.util.ArrayList;

/**
 * Receives the output of an external command line by line (from the reader threads of
 * LineCommand) and passes each line to its listeners as a LineEvent; keeps the exit code.
 */
public class LineListener
{
	private final ArrayList listeners = new ArrayList();
	private Integer exitCode = null;

	public LineListener()
	{
	}

	public final synchronized void addListener(EventListenerBase listener)
	{
		// Null and duplicate listeners are ignored.
		if (listener != null && !listeners.contains(listener)) listeners.add(listener);
	}

	public final synchronized void removeListener(EventListenerBase listener)
	{
		listeners.remove(listener);
	}

	private synchronized EventListenerBase[] snapshot()
	{
		// Listeners are called on a copy made under the lock and notified outside it, so a
		// listener may add or remove listeners while being notified.
		return (EventListenerBase[]) listeners.toArray(new EventListenerBase[listeners.size()]);
	}

	public void onOutput(String line)
	{
		EventListenerBase[] l = snapshot();
		for (int i = 0; i < l.length; i++) l[i].logInfoEvent(new LineEvent(this, line));
	}

	public void onError(String line)
	{
		EventListenerBase[] l = snapshot();
		for (int i = 0; i < l.length; i++) l[i].logWarnEvent(new LineEvent(this, line));
	}

	public void onExit(Integer code)
	{
		synchronized (this)
		{
			// The exit code is stored before listeners hear of the end, so getExitCode already
			// returns it inside onFinish.
			exitCode = code;
		}
		EventListenerBase[] l = snapshot();
		for (int i = 0; i < l.length; i++) l[i].onFinish();
	}

	/** The exit code, null while the command runs. */
	public final synchronized Integer getExitCode()
	{
		return exitCode;
	}
}
