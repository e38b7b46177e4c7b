/*
 * Lists every file ending in .log under the home's log folder, subfolders included.
 */
package com.ixdaria.obx.rpt;

import java.io.File;
import java.util.Locale;

/** Report of the log files (log/). */
public class LogReport extends Report
{
	public LogReport(File home, Locale locale)
	{
		super(home, "log", ".*\\.log", locale);
	}
}
