/*
 * One call per event line, carrying the category, the message text, the level and the source log's
 * name, in that order.
 */
package com.alrero.backupcmd;

/**
 * A log that keeps event lines by category and level, each under the name of the log it came from.
 */
public interface EventLog
{
	void write(String category, String message, String level, String logName);
}
