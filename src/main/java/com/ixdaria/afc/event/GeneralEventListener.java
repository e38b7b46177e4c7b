package com.ixdaria.afc.event;

import java.util.EventListener;

/** A listener of a GeneralEvent; its handlers are found by name (see GeneralEvent). */
public interface GeneralEventListener extends EventListener
{
}
