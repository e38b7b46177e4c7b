/*
 * Lists every file under the whole home, of any name, because the folder is empty.
 */
package com.ixdaria.obx.rpt;

import java.io.File;
import java.util.Locale;

/** Report of the files of the home. */
public class FileReport extends Report
{
	public FileReport(File home, Locale locale)
	{
		super(home, "", ".*", locale);
	}
}
