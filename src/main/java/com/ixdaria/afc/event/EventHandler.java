package com.ixdaria.afc.event;

import java.util.EventListener;

/** A handler of the events of an index; its handlers are found by name (see GeneralEvent). */
public interface EventHandler extends EventListener
{
}
