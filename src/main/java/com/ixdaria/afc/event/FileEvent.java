/*
 * Both argument constructors store the path as the path, the display path and the file name; the
 * four-argument one sets progress to 0.
 */
package com.ixdaria.afc.event;

/** A ProgressEvent under the name its senders use. */
public class FileEvent extends ProgressEvent
{
    public FileEvent()
    {
    }

    public FileEvent(String category, String message, String path, String detail)
    {
        super(category, message, path, detail);
    }

    public FileEvent(String category, String message, String path, String detail, int progress)
    {
        super(category, message, path, detail, progress);
    }
}
