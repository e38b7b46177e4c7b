package com.ixdaria.afc.event;

/** A base for the event sources of a package: a GeneralEvent that packages extend with their own fire methods. */
public abstract class AbstractEvent extends GeneralEvent
{
}
