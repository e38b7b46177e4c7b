/*
 * Four callbacks for a delete job's events; a run ends with either onFinished or onAborted, never
 * both.
 */
package com.ixdaria.obcs;

import java.util.EventListener;

/**
 * Receives what a DeleteJob reports: errors, status lines, its end, and its abort (after a
 * cancel). The event's data is the message.
 */
public interface DeleteJobListener extends EventListener
{
	void doError(InterruptEvent evt);

	void onStatus(InterruptEvent evt);

	void onFinished(InterruptEvent evt);

	void onAborted(InterruptEvent evt);
}
