/*
 * Holds registered listeners in a linked list and fans each of the four review events out to them
 * in registration order, casting each one to QuickStartReviewListener.
 */
package com.ixdaria.alrero.ui.backupsets;

import com.ixdaria.obcs.EventSource;

import java.util.EventListener;
import java.util.LinkedList;

public class ReviewListenerList implements EventSource {
	private LinkedList<EventListener> listeners = new LinkedList<>();

	public void fireWhatToBackupChange() {
		for (EventListener listener : listeners) {
			((QuickStartReviewListener)listener).onWhatToBackupChange();
		}
	}

	public void fireDestinationChange() {
		for (EventListener listener : listeners) {
			((QuickStartReviewListener)listener).onDestinationChange();
		}
	}

	public void fireOpenDirectChange() {
		for (EventListener listener : listeners) {
			((QuickStartReviewListener)listener).onOpenDirectChange();
		}
	}

	public void firePrivacyLockChange() {
		for (EventListener listener : listeners) {
			((QuickStartReviewListener)listener).onPrivacyLockChange();
		}
	}

	/**
	 * The same listener added twice is notified twice. A listener that is not a
	 * QuickStartReviewListener is accepted here but makes the cast in every fire method throw
	 * ClassCastException.
	 */
	public void addListener(EventListener listener) {
		listeners.add(listener);
	}
}
