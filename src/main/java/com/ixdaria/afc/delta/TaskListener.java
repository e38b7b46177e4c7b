/*
 * Declares one callback for each kind of TaskMonitor event; each receives an InterruptEvent built
 * with the monitor as its first argument.
 */
package com.ixdaria.afc.delta;

import com.ixdaria.obcs.InterruptEvent;

/**
 * Receives the events a {@link TaskMonitor} fires for a delta task.
 */
public interface TaskListener
{
	void doStart(InterruptEvent evt);

	void doEnd(InterruptEvent evt);

	void doInfo(InterruptEvent evt);

	void doWarn(InterruptEvent evt);

	void doError(InterruptEvent evt);

	void doGeneratingDeltaStatus(InterruptEvent evt);

	void doGeneratingCBTDeltaStatus(InterruptEvent evt);

	void doInterruptedByUser(InterruptEvent evt);
}
