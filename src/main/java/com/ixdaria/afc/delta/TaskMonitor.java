/*
 * Builds one InterruptEvent per fire call and hands that same event to each listener in
 * registration order. The listener list is copy-on-write, so each loop iterates over a snapshot: a
 * listener added or removed during delivery takes effect from the next fire. interrupt sets a
 * volatile flag before notifying, and code on other threads reads it through isInterrupted.
 */
package com.ixdaria.afc.delta;

import com.ixdaria.obcs.InterruptEvent;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the events of a delta task (start, end, info, warning, error, progress, user interrupt)
 * to the registered listeners. Listeners may be added and removed while events are fired.
 */
public class TaskMonitor
{
	private final CopyOnWriteArrayList<TaskListener> listeners = new CopyOnWriteArrayList<TaskListener>();

	private volatile boolean interrupted = false;

	public void addListener(TaskListener listener)
	{
		// A listener that is already registered is not added again, so it never receives one event
		// twice.
		listeners.addIfAbsent(listener);
	}

	public void removeListener(TaskListener listener)
	{
		listeners.remove(listener);
	}

	public void fireStartEvent(String msg)
	{
		InterruptEvent evt = new InterruptEvent(this, msg);
		for (TaskListener l : listeners) l.doStart(evt);
	}

	public void fireEndEvent(String msg)
	{
		InterruptEvent evt = new InterruptEvent(this, msg);
		for (TaskListener l : listeners) l.doEnd(evt);
	}

	public void fireInfoEvent(String msg)
	{
		InterruptEvent evt = new InterruptEvent(this, msg);
		for (TaskListener l : listeners) l.doInfo(evt);
	}

	public void fireWarnEvent(String msg)
	{
		InterruptEvent evt = new InterruptEvent(this, msg);
		for (TaskListener l : listeners) l.doWarn(evt);
	}

	public void fireErrorEvent(Throwable t)
	{
		InterruptEvent evt = new InterruptEvent(this, t);
		for (TaskListener l : listeners) l.doError(evt);
	}

	/** Progress of the delta generation: the first element is the percentage, the second the path. */
	public void fireGeneratingDeltaStatus(Object[] status)
	{
		// Formats the progress as text, so {42, "a.txt"} becomes "42% a.txt"; elements after the
		// second are ignored.
		InterruptEvent evt = new InterruptEvent(this, status[0] + "% " + status[1]);
		for (TaskListener l : listeners) l.doGeneratingDeltaStatus(evt);
	}

	/** Progress of a delta read from changed blocks: the percentage (an Integer), then the path. */
	public void fireGeneratingCBTDeltaStatus(Object[] status)
	{
		// Passes a new array holding the first two status values, so the caller may reuse its own
		// array afterwards.
		InterruptEvent evt = new InterruptEvent(this, new Object[] { status[0], status[1] });
		for (TaskListener l : listeners) l.doGeneratingCBTDeltaStatus(evt);
	}

	/** The user stops the task: every listener is told, and {@link #isInterrupted()} turns true. */
	public void interrupt()
	{
		// Set before the listeners run, so a listener that checks isInterrupted already sees true.
		interrupted = true;
		InterruptEvent evt = new InterruptEvent(this, "Interrupted by user");
		for (TaskListener l : listeners) l.doInterruptedByUser(evt);
	}

	public boolean isInterrupted()
	{
		return interrupted;
	}
}
