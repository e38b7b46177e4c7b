/*
 * Its public no-argument constructor lets GeneralEvent build one to wrap a message.
 */
package com.ixdaria.afc.event;

/** An EventMessage as the listeners of this kind receive it. */
public class Event extends EventMessage
{
    public Event()
    {
    }

    public Event(Object source, Object content)
    {
        super(source, content);
    }
}
