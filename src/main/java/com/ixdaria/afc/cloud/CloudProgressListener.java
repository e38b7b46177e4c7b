/*
 * Listener for a storage operation's progress and failures, each delivered as an InterruptEvent.
 */
package com.ixdaria.afc.cloud;

import com.ixdaria.obcs.InterruptEvent;

import java.util.EventListener;

/**
 * Receives the progress of a storage operation: each path it reaches and each path it fails on
 * (the event's data).
 */
public interface CloudProgressListener extends EventListener
{
	void onProgress(InterruptEvent evt);

	void onError(InterruptEvent evt);
}
