/*
 * Implements every TaskListener callback as an empty method, so a subclass overrides only the
 * events it handles and leaves the rest as no-ops.
 */
package com.ixdaria.afc.delta;

import com.ixdaria.obcs.InterruptEvent;

/**
 * Listener that ignores every event; subclasses override the ones they need.
 */
public class TaskListenerAdapter implements TaskListener
{
	public void doStart(InterruptEvent evt) {}

	public void doEnd(InterruptEvent evt) {}

	public void doInfo(InterruptEvent evt) {}

	public void doWarn(InterruptEvent evt) {}

	public void doError(InterruptEvent evt) {}

	public void doGeneratingDeltaStatus(InterruptEvent evt) {}

	public void doGeneratingCBTDeltaStatus(InterruptEvent evt) {}

	public void doInterruptedByUser(InterruptEvent evt) {}
}
