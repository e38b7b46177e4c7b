/*
 * An EventMessage that adds getValue, which returns the same content object that getContent
 * returns.
 */
package com.ixdaria.afc.event;

/** An EventMessage whose content is read as its value. */
public class BaseEvent extends EventMessage
{
    public BaseEvent()
    {
    }

    public BaseEvent(Object source, Object value)
    {
        super(source, value);
    }

    public Object getValue()
    {
        return content;
    }
}
