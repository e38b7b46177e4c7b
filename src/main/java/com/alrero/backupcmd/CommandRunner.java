package com.alrero.backupcmd;

import org.apache.log4j.Logger;

/**
 * The owner of a command's event log: the logger its events are written to (none: they are
 * dropped) and whether an error event arrived. A LogEventAdapter over it is registered on the
 * command's event source.
 */
public class CommandRunner
{
	Logger logger;

	volatile boolean errorOccurred = false;

	public CommandRunner(Logger logger)
	{
		this.logger = logger;
	}
}
