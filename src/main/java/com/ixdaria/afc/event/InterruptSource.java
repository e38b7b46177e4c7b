/*
 * The name is the text and the detail is the content; the source is always null.
 */
package com.ixdaria.afc.event;

/** Who interrupted a backup (USER, SCHEDULER, QUOTA, ERROR, RUNNING, ...); its text is that name. */
public class InterruptSource extends EventMessage
{
    private final String name;

    public InterruptSource(String name, Object detail)
    {
        super(null, detail);
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public Object getDetail()
    {
        // The detail passed to the constructor, stored in the content field.
        return content;
    }

    public String toString()
    {
        return name;
    }
}
