/*
 * Two calls: register an EventListener, then notify every registered one.
 */
package com.alrero.backup;

import java.util.EventListener;

/**
 * Keeps listeners and tells each of them when something they show has changed.
 */
public interface ListenerNotifier
{
	void addListener(EventListener listener);

	void notifyListeners();
}
