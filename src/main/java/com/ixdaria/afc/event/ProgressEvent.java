/*
 * Adds a category and file fields to the LogEvent fields, all public and unchecked.
 */
package com.ixdaria.afc.event;

/**
 * A progress record of one item: its category (such as "new", "upd", "del", "mov"), the message,
 * the path shown (also its file name), a detail and the percentage done.
 */
public class ProgressEvent extends LogEvent
{
    public String category;
    public String displayPath;
    public String fileName;
    /**
     * -1 until a sender sets it; no constructor fills it.
     */
    public long fileSize = -1;

    public ProgressEvent()
    {
    }

    public ProgressEvent(String category, String message, String path, String detail)
    {
        // Starts progress at 0, not at LogEvent's -1 for none.
        this(category, message, path, detail, 0);
    }

    public ProgressEvent(String category, String message, String path, String detail, int progress)
    {
        this.category = category;
        this.message = message;
        this.path = path;
        // The same path string goes into path, displayPath and fileName; a sender that wants a
        // separate display path or file name overwrites the field afterwards.
        this.displayPath = path;
        this.fileName = path;
        this.detail = detail;
        this.progress = progress;
    }

    public String getCategory()
    {
        return category;
    }
}
