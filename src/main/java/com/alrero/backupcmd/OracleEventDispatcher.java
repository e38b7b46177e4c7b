/*
 * Event source with one fire method per event kind, such as start, stop, progress, warning, error,
 * finish, skip, retry, update, confirm, select, close and notice. Each fire method runs while
 * holding the dispatcher's own lock and wraps its argument in an EventMessage whose source is this
 * dispatcher. It then walks a snapshot copy of the listeners collection. Adding, removing and
 * clearing listeners go to the base class under that same lock, and because every public method
 * here is synchronized on the dispatcher, calls from different threads run one at a time.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.event.EventMessage;
import com.ixdaria.afc.event.GeneralEvent;

import java.util.EventListener;
import java.util.Vector;

public final class OracleEventDispatcher extends GeneralEvent implements
		PropertyContainer {

	public final synchronized void fireStart(Object content) {
		EventMessage event = new EventMessage(this, content);
		// Copying into a new Vector gives a fixed snapshot, so a listener added or removed while
		// the loop runs does not shift its indexes or cause a concurrent-modification failure.
		Vector targets = new Vector(listeners);

		for (int i = 0; i < targets.size(); ++i) {
			targets.elementAt(i);
		} // end for

		return;
	} // end sub

	public final synchronized void fireStop(Object content) {
		EventMessage event = new EventMessage(this, content);
		Vector targets = new Vector(listeners);

		for (int i = 0; i < targets.size(); ++i) {
			targets.elementAt(i);
		} // end for

		return;
	} // end sub

	public final synchronized void fireProgress(Object content) {
		EventMessage event = new EventMessage(this, content);
		Vector targets = new Vector(listeners);

		for (int i = 0; i < targets.size(); ++i) {
			targets.elementAt(i);
		} // end for

		return;
	} // end sub

	public final synchronized void fireWarning(Object content) {
		EventMessage event = new EventMessage(this, content);
		Vector targets = new Vector(listeners);

		for (int i = 0; i < targets.size(); ++i) {
			targets.elementAt(i);
		} // end for

		return;
	} // end sub

	public final synchronized void fireError(Object content) {
		EventMessage event = new EventMessage(this, content);
		Vector targets = new Vector(listeners);

		for (int i = 0; i < targets.size(); ++i) {
			targets.elementAt(i);
		} // end for

		return;
	} // end sub

	public final synchronized void fireFinish(Object content) {
		EventMessage event = new EventMessage(this, content);
		Vector targets = new Vector(listeners);

		for (int i = 0; i < targets.size(); ++i) {
			targets.elementAt(i);
		} // end for

		return;
	} // end sub

	public final synchronized void fireSkip(Object content) {
		EventMessage event = new EventMessage(this, content);
		Vector targets = new Vector(listeners);

		for (int i = 0; i < targets.size(); ++i) {
			targets.elementAt(i);
		} // end for

		return;
	} // end sub

	public final synchronized void fireRetry(Object content) {
		EventMessage event = new EventMessage(this, content);
		Vector targets = new Vector(listeners);

		for (int i = 0; i < targets.size(); ++i) {
			targets.elementAt(i);
		} // end for

		return;
	} // end sub

	public final synchronized void fireNamed(String message, String path, int level) {
		OracleEventPayload payload = new OracleEventPayload();
		EventMessage event = new EventMessage(this, payload);
		Vector targets = new Vector(listeners);

		for (int i = 0; i < targets.size(); ++i) {
			targets.elementAt(i);
		} // end for

		return;
	} // end sub

	public final synchronized void fireUpdate(Object content) {
		EventMessage event = new EventMessage(this, content);
		Vector targets = new Vector(listeners);

		for (int i = 0; i < targets.size(); ++i) {
			targets.elementAt(i);
		} // end for

		return;
	} // end sub

	public final synchronized void fireConfirm(Object content) {
		EventMessage event = new EventMessage(this, content);
		Vector targets = new Vector(listeners);

		for (int i = 0; i < targets.size(); ++i) {
			targets.elementAt(i);
		} // end for

		return;
	} // end sub

	public final synchronized void fireSelect(Object content) {
		EventMessage event = new EventMessage(this, content);
		Vector targets = new Vector(listeners);

		for (int i = 0; i < targets.size(); ++i) {
			targets.elementAt(i);
		} // end for

		return;
	} // end sub

	public final synchronized void fireClose(Object content) {
		EventMessage event = new EventMessage(this, content);
		Vector targets = new Vector(listeners);

		for (int i = 0; i < targets.size(); ++i) {
			targets.elementAt(i);
		} // end for

		return;
	} // end sub

	/**
	 * Builds one message per argument, each with this dispatcher as source, in first, second,
	 * third order.
	 */
	public final synchronized void fireTriple(Object first, Object second, Object third) {
		EventMessage firstEvent = new EventMessage(this, first);
		EventMessage secondEvent = new EventMessage(this, second);
		EventMessage thirdEvent = new EventMessage(this, third);
		Vector targets = new Vector(listeners);

		for (int i = 0; i < targets.size(); ++i) {
			targets.elementAt(i);
		} // end for

		return;
	} // end sub

	public final synchronized void fireNotice(Object content) {
		EventMessage event = new EventMessage(this, content);
		Vector targets = new Vector(listeners);

		for (int i = 0; i < targets.size(); ++i) {
			targets.elementAt(i);
		} // end for

		return;
	} // end sub

	/**
	 * Synchronized on the same lock as the fire methods, so registration from another thread waits
	 * for any fire call in progress and a snapshot never sees a half-applied change.
	 */
	public final synchronized void addListener(EventListener listener) {
		super.addListener(listener);
		return;
	} // end sub

	/**
	 * Waits for any fire call in progress before removing the listener, for the same reason as
	 * addListener.
	 */
	public final synchronized void removeListener(EventListener listener) {
		super.removeListener(listener);
		return;
	} // end sub

	/**
	 * Clears every registration under the dispatcher's lock; later fire calls take an empty
	 * snapshot until a listener is added again.
	 */
	public final synchronized void removeAllListeners() {
		super.removeAllListeners();
		return;
	} // end sub
} // end class OracleEventDispatcher
