/*
 * Keeps an ordered, duplicate-free list of delete-job listeners under the instance lock. Each
 * event goes to a copy of that list, with a fresh InterruptEvent of the source and message built
 * for every listener.
 */
package com.ixdaria.obcs;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * The listeners of a delete job; each event goes to every listener in the order they were added.
 */
public class ListenerRegistry
{
	private final List<DeleteJobListener> listeners = new ArrayList<DeleteJobListener>();

	public synchronized void addListener(DeleteJobListener listener)
	{
		// Null listeners are ignored, and a listener already present (by equals) is not added
		// twice.
		if (listener != null && !listeners.contains(listener))
		{
			listeners.add(listener);
		}
	}

	public synchronized void removeAllListeners()
	{
		listeners.clear();
	}

	private synchronized List<DeleteJobListener> snapshot()
	{
		return new ArrayList<DeleteJobListener>(listeners);
	}

	/** Hands each listener (of the snapshot) to the call. */
	private void fire(Consumer<DeleteJobListener> call)
	{
		// Iterating a copy lets a listener add or remove listeners during an event without a
		// ConcurrentModificationException, and keeps the lock released while listeners run. Such a
		// change takes effect from the next event on.
		for (DeleteJobListener l : snapshot())
		{
			call.accept(l);
		}
	}

	public void fireError(Object source, String message)
	{
		fire(l -> l.doError(new InterruptEvent(source, message)));
	}

	public void fireStatus(Object source, String message)
	{
		fire(l -> l.onStatus(new InterruptEvent(source, message)));
	}

	public void fireFinished(Object source, String message)
	{
		fire(l -> l.onFinished(new InterruptEvent(source, message)));
	}

	public void fireAborted(Object source, String message)
	{
		fire(l -> l.onAborted(new InterruptEvent(source, message)));
	}
}
