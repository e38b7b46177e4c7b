/*
 * Holds a one-way cancel flag that CloudSettings.interrupt sets and a working thread polls.
 */
package com.ixdaria.afc.cloud;

import java.util.EventListener;

/**
 * Attached to a CloudSettings for the length of one long operation; tells it when the operation
 * is to stop.
 */
public class CancelListener implements EventListener
{
	/**
	 * volatile so a cancel from one thread is seen by the thread doing the work; there is no
	 * reset.
	 */
	private volatile boolean cancelled;

	public void cancel()
	{
		cancelled = true;
	}

	public final boolean isCancelled()
	{
		return cancelled;
	}
}
