/*
 * Adds one public field to LogEvent naming the log; it is null until set.
 */
package com.ixdaria.afc.event;

/** A backup log record with the log it belongs to. */
public class BackupLogEvent extends LogEvent
{
    public String log;
}
