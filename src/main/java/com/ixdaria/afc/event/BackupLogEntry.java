/*
 * Adds two public int fields to LogEvent; both start at -1 until a caller sets them.
 */
package com.ixdaria.afc.event;

/** A backup log record with a result code and a status (-1 when none). */
public class BackupLogEntry extends LogEvent
{
    public int code = -1;
    public int status = -1;
}
