/*
 * Acts as the shared control object of a storage manager. It keeps a listener list, a volatile
 * interrupt flag and a list of paths that failed to be created. Messages go out by level to every
 * LogListener, plus standard output when CloudConstants.debugEnabled is set. interrupt also
 * cancels every attached CancelListener. Listener calls run on a copy of the list, outside the
 * lock.
 */
package com.ixdaria.afc.cloud;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

/**
 * What a storage manager reports to and is steered by: debug/info/error messages, a cancel request
 * (interrupt), and the paths it is about to create or has failed to create. Listeners receive the
 * messages; a CancelListener also receives the cancel request.
 */
public class CloudSettings implements ServiceConfig
{
	/**
	 * Receives the messages of a CloudSettings.
	 */
	public interface LogListener extends EventListener
	{
		/**
		 * level is one of "debug", "info", "warn", "error" or "hideinfo".
		 */
		void onMessage(String level, String message);
	}

	/**
	 * Holds any EventListener type; each fire path picks out only the types it serves.
	 */
	private final List<EventListener> listeners = new ArrayList<EventListener>();
	/**
	 * A list rather than a set; invalidatePath keeps it free of duplicates.
	 */
	private final List<String> invalidPaths = new ArrayList<String>();
	/**
	 * volatile so a stop asked from one thread is seen by workers polling isInterrupted without a
	 * lock.
	 */
	private volatile boolean interrupted;
	private String userId;
	private String clientId;

	public CloudSettings()
	{
	}

	public CloudSettings(String userId, String clientId)
	{
		this.userId = userId;
		this.clientId = clientId;
	}

	public final String getUserId()
	{
		return userId;
	}

	public final String getClientId()
	{
		return clientId;
	}

	public final synchronized void addListener(EventListener listener)
	{
		// A null listener and an already-added listener are both ignored, so each listener is
		// called once per event.
		if (listener != null && !listeners.contains(listener))
			listeners.add(listener);
	}

	public final synchronized void removeListener(EventListener listener)
	{
		listeners.remove(listener);
	}

	public final synchronized void removeAllListeners()
	{
		listeners.clear();
	}

	/**
	 * Asks every running operation of the manager to stop; CancelListeners are told at once.
	 */
	public void interrupt()
	{
		// The flag is set before listeners are told, so a worker woken by its CancelListener
		// already sees isInterrupted true.
		interrupted = true;
		for (EventListener l : snapshot())
			if (l instanceof CancelListener)
				((CancelListener) l).cancel();
	}

	public final boolean isInterrupted()
	{
		return interrupted;
	}

	/**
	 * Clears a cancel request so the manager can be used again.
	 */
	public void refresh()
	{
		// CancelListener has no reset, so one already cancelled stays cancelled; attach a new one
		// for the next operation.
		interrupted = false;
		synchronized (this)
		{
			invalidPaths.clear();
		}
	}

	public void fireDebugEvent(String message)
	{
		fire("debug", message);
	}

	public void fireInfoEvent(String message)
	{
		fire("info", message);
	}

	public void fireWarnEvent(String message)
	{
		fire("warn", message);
	}

	public void fireErrorEvent(String message)
	{
		fire("error", message);
	}

	/** A line for the hidden log only (retries and the like). */
	public void fireHideInfoEvent(String message)
	{
		fire("hideinfo", message);
	}

	/**
	 * A transfer failed with t: its stack goes to the debug listeners (the error itself has been
	 * fired by the caller).
	 */
	public void handleException(Throwable t)
	{
		java.io.StringWriter sw = new java.io.StringWriter();
		// The whole stack trace is written into one string and sent as a single debug message.
		t.printStackTrace(new java.io.PrintWriter(sw));
		fireDebugEvent(sw.toString());
	}

	/**
	 * Called before a path is created; a path that failed earlier is given another chance.
	 */
	public synchronized void preparePath(String path)
	{
		// Removing a path that is not in the list does nothing.
		invalidPaths.remove(path);
	}

	/**
	 * Records a path that could not be created.
	 */
	public synchronized void invalidatePath(String path)
	{
		if (!invalidPaths.contains(path))
			invalidPaths.add(path);
	}

	public final synchronized boolean isInvalidPath(String path)
	{
		return invalidPaths.contains(path);
	}

	private void fire(String level, String message)
	{
		// Works on a copy, so a listener may add or remove listeners during onMessage without a
		// ConcurrentModificationException, and no lock is held while listeners run.
		for (EventListener l : snapshot())
			if (l instanceof LogListener)
				((LogListener) l).onMessage(level, message);
		if (CloudConstants.debugEnabled)
			System.out.println("[" + level + "] " + message);
	}

	private synchronized List<EventListener> snapshot()
	{
		// Copying under the lock gives a consistent list even while other threads add or remove
		// listeners.
		return new ArrayList<EventListener>(listeners);
	}
}
