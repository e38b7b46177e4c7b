/*
 * Both argument constructors store the path as the path, the display path and the file name; the
 * four-argument one sets progress to 0, which is not the -1 for none.
 */
package com.ixdaria.afc.event;

/** A ProgressEvent under the name its senders use. */
public class ProgressLogEvent extends ProgressEvent
{
    public ProgressLogEvent()
    {
    }

    public ProgressLogEvent(String category, String message, String path, String detail)
    {
        super(category, message, path, detail);
    }

    public ProgressLogEvent(String category, String message, String path, String detail, int progress)
    {
        super(category, message, path, detail, progress);
    }
}
