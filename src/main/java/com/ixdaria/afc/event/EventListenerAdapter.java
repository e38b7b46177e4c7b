/*
 * Every handler is public, takes one argument and does nothing. GeneralEvent matches handlers by
 * name, so a subclass overrides a level and receives each fired message of that level, wrapped in
 * an EventMessage unless it already is one.
 */
package com.ixdaria.afc.event;

/** An IEventListener that ignores every message; subclasses handle the levels they need. */
public class EventListenerAdapter implements IEventListener
{
    public void onDebugEvent(EventMessage event)
    {
    }

    public void onInfoEvent(EventMessage event)
    {
    }

    public void onNoticeEvent(EventMessage event)
    {
    }

    public void onWarnEvent(EventMessage event)
    {
    }

    public void onErrorEvent(EventMessage event)
    {
    }

    public void onFatalEvent(EventMessage event)
    {
    }
}
