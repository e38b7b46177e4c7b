package com.ixdaria.afc.event;

import java.util.EventListener;

/** A base for listeners of a job's events: subclasses write only the handlers they need. */
public abstract class JobEventAdapter implements EventListener
{
}
