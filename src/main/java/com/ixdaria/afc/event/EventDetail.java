/*
 * Its public no-argument constructor lets GeneralEvent build one to wrap a fired message.
 */
package com.ixdaria.afc.event;

/** An EventMessage as the listeners of this kind receive it. */
public class EventDetail extends EventMessage
{
    public EventDetail()
    {
    }

    public EventDetail(Object source, Object content)
    {
        super(source, content);
    }
}
