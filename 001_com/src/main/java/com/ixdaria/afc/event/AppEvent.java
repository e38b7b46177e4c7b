package com.ixdaria.afc.event;

/** An EventMessage as the listeners of this kind receive it. */
public class AppEvent extends EventMessage
{
    public AppEvent()
    {
    }

    public AppEvent(Object source, Object content)
    {
        super(source, content);
    }
}
