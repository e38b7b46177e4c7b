/*
 * Checks that LogEventAdapter, added as a listener on a VSSDatabaseEvent, writes info and error
 * events as plain lines to the CommandRunner's logger and sets errorOccurred only when an error
 * fires.
 */
package com.alrero.backupcmd;

import static org.junit.jupiter.api.Assertions.*;

import com.ixdaria.afc.vssdatabase.VSSDatabaseEvent;

import java.io.StringWriter;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.Test;

/**
 * A database job's events (VSSDatabaseEvent fires onInfo/onError) reach the runner's logger as
 * plain lines through LogEventAdapter; an error marks the runner.
 */
class LogEventAdapterTest
{
	@Test
	void eventsGoToTheRunnersLogger()
	{
		StringWriter out = new StringWriter();
		Logger logger = Logger.getLogger("LogEventAdapterTest");
		// With additivity off the lines skip parent appenders, so the StringWriter receives only
		// this logger's output.
		logger.setAdditivity(false);
		logger.addAppender(new WriterAppender(new PatternLayout("%p %m%n"), out));
		CommandRunner runner = new CommandRunner(logger);
		VSSDatabaseEvent event = new VSSDatabaseEvent();
		event.addListener(new LogEventAdapter(runner));

		event.fireInfoEvent("Backing up database 'Sales'");
		assertFalse(runner.errorOccurred);
		event.fireErrorEvent("Log file missing");

		// CRs are removed so the comparison holds where the line separator is CRLF.
		assertEquals("INFO Backing up database 'Sales'\nERROR Log file missing\n", out.toString().replace("\r", ""));
		assertTrue(runner.errorOccurred);
	}

	@Test
	void anErrorMarksARunnerWithoutALogger()
	{
		// A null logger must still let an error set the flag.
		CommandRunner runner = new CommandRunner(null);
		VSSDatabaseEvent event = new VSSDatabaseEvent();
		event.addListener(new LogEventAdapter(runner));

		event.fireErrorEvent("Log file missing");

		assertTrue(runner.errorOccurred);
	}
}
