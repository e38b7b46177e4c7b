/*
 * A holder with public fields whose text is the message, or null when no message is set.
 */
package com.ixdaria.afc.event;

/** A backup log line: message, detail and level (-1 when none). */
public class LogEntry
{
    public String message;
    public String detail;
    public int level = -1;

    public String toString()
    {
        return message;
    }
}
