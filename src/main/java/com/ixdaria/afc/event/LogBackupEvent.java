package com.ixdaria.afc.event;

/** A backup log record about one path. */
public class LogBackupEvent extends LogEvent
{
}
