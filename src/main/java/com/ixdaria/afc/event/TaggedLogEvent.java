/*
 * Path and detail are empty strings and progress is -1, because no progress applies here.
 */
package com.ixdaria.afc.event;

/** A log record of a category (such as "new", "del", "gdt") with its message. */
public class TaggedLogEvent extends ProgressEvent
{
    public TaggedLogEvent(String category, String message)
    {
        super(category, message, "", "", -1);
    }
}
