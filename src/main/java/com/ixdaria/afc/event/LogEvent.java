/*
 * Public fields with no checks; senders set only those they need.
 */
package com.ixdaria.afc.event;

/**
 * A backup log record: the message, the path it is about, a detail, a progress (-1 when none)
 * and its level (INFO, WARN or ERROR; null counts as info). Its text is the message, or the
 * text when no message is set.
 */
public class LogEvent extends JobEvent
{
    public String message;
    public String text;
    public String path;
    public String detail;
    public int progress = -1;
    public String level;

    public LogEvent()
    {
    }

    public String getLevel()
    {
        return level;
    }

    public String toString()
    {
        // Falls back from message to text to the inherited content text, which is an empty string
        // when content is null.
        return message != null ? message : text != null ? text : super.toString();
    }
}
