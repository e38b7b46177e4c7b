/*
 * Lets a listener register with an event source; this interface offers no removal.
 */
package com.ixdaria.obcs;

import java.util.EventListener;

/**
 * Something listeners can register with to hear its events.
 */
public interface EventSource
{
	void addListener(EventListener listener);
}
