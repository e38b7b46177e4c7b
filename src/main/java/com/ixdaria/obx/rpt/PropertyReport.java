/*
 * Lists every file, of any name, under the home's config folder and its subfolders.
 */
package com.ixdaria.obx.rpt;

import java.io.File;
import java.util.Locale;

/** Report of the settings files (config/). */
public class PropertyReport extends Report
{
	public PropertyReport(File home, Locale locale)
	{
		super(home, "config", ".*", locale);
	}
}
