/*
 * Base class for receivers of delta events; DeltaSource calls handleEvent once for each failure or
 * abort.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.event.EventMessage;

import java.util.EventListener;

/**
 * Receives the events of a delta source (its content is the Exception that stopped the delta work).
 */
public abstract class DeltaEventListener implements EventListener
{
	public abstract void handleEvent(EventMessage event);
}
