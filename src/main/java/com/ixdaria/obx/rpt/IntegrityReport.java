/*
 * Lists the .log files under the home's system/IntegrityCheck folder and its subfolders, the
 * folder CheckSet.getFile points into.
 */
package com.ixdaria.obx.rpt;

import java.io.File;
import java.util.Locale;

/** Report of the integrity check logs (system/IntegrityCheck/). */
public class IntegrityReport extends Report
{
	public IntegrityReport(File home, Locale locale)
	{
		super(home, "system/IntegrityCheck", ".*\\.log", locale);
	}
}
