/*
 * Both argument constructors store the path as the path, the display path and the file name; the
 * four-argument one sets progress to 0.
 */
package com.ixdaria.afc.event;

/** A ProgressEvent under the name its senders use. */
public class LogUploadInfo extends ProgressEvent
{
    public LogUploadInfo()
    {
    }

    public LogUploadInfo(String category, String message, String path, String detail)
    {
        super(category, message, path, detail);
    }

    public LogUploadInfo(String category, String message, String path, String detail, int progress)
    {
        super(category, message, path, detail, progress);
    }
}
