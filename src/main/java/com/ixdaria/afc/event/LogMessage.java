/*
 * The message becomes the content and therefore the text. The source is always null, and the type
 * is null after the no-argument constructor.
 */
package com.ixdaria.afc.event;

/** A log line of a given type (the kind of item it is about); its text is the message. */
public class LogMessage extends EventMessage
{
    private String type;

    public LogMessage()
    {
    }

    public LogMessage(String type, String message)
    {
        super(null, message);
        this.type = type;
    }

    public String getType()
    {
        return type;
    }
}
