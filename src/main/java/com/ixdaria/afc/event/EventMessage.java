/*
 * Carries the sender and the payload for event delivery. GeneralEvent fills both fields directly
 * when it wraps a message, which is why they are package-private.
 */
package com.ixdaria.afc.event;

/**
 * A message delivered to event listeners: the object that sent it and what it carries. Its text
 * is the text of the content.
 */
public class EventMessage implements java.io.Serializable
{
    /**
     * Transient, so the source is not serialized and is null after deserialization.
     */
    transient Object source;
    Object content;

    public EventMessage()
    {
    }

    public EventMessage(Object source, Object content)
    {
        this.source = source;
        this.content = content;
    }

    public Object getSource()
    {
        return source;
    }

    public Object getContent()
    {
        return content;
    }

    public String toString()
    {
        // A null content gives an empty string, not the text "null".
        return content == null ? "" : content.toString();
    }
}
