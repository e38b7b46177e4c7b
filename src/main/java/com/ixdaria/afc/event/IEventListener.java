/*
 * The six methods match the handler names that GeneralEvent's fire methods look up. The
 * EventMessage parameter means a message of another type arrives wrapped as its content.
 */
package com.ixdaria.afc.event;

import java.util.EventListener;

/** A listener of the levelled messages of a GeneralEvent. */
public interface IEventListener extends EventListener
{
    void onDebugEvent(EventMessage event);

    void onInfoEvent(EventMessage event);

    void onNoticeEvent(EventMessage event);

    void onWarnEvent(EventMessage event);

    void onErrorEvent(EventMessage event);

    void onFatalEvent(EventMessage event);
}
