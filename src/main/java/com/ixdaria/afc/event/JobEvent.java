/*
 * The base of LogEvent; it passes any source and content to EventMessage.
 */
package com.ixdaria.afc.event;

/** An EventMessage as the listeners of this kind receive it. */
public class JobEvent extends EventMessage
{
    public JobEvent()
    {
    }

    public JobEvent(Object source, Object content)
    {
        super(source, content);
    }
}
