/*
 * Locates a day's summary files by looking for genDate.log in each report folder below
 * home/statistics. The list is rebuilt on every call, so files written after construction show up.
 * reportFolders is shared with SummarySetReader.
 */
package com.ixdaria.alrero;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The summary reports of one day: the day files (&lt;home&gt;/statistics/&lt;report&gt;/&lt;yyyy-MM-dd&gt;.log)
 * that the alert and reminder summary reports write.
 */
public class SummarySet
{
	private final File home;
	private final String genDate;
	private final Locale locale;

	public SummarySet(File home, String genDate, Locale locale)
	{
		this.home = home;
		this.genDate = genDate;
		this.locale = locale;
	}

	static File[] reportFolders(File home)
	{
		// listFiles gives null when statistics is missing or unreadable, and that becomes no
		// folders; the sort fixes the report order.
		File[] folders = new File(home, "statistics").listFiles(File::isDirectory);
		if (folders == null)
		{
			return new File[0];
		}
		Arrays.sort(folders);
		return folders;
	}

	/** The reports' files of the day, in the reports' order. */
	private static List<File> dayFiles(File home, String genDate)
	{
		List<File> files = new ArrayList<File>();
		for (File d : reportFolders(home))
		{
			File f = new File(d, genDate + ".log");
			if (f.isFile())
			{
				files.add(f);
			}
		}
		return files;
	}

	/** The first report's file of the day; a file that does not exist when no report has one. */
	public static File getFile(File home, String genDate)
	{
		List<File> files = dayFiles(home, genDate);
		// With no day file, the fallback names genDate.log directly in statistics rather than in a
		// report folder.
		return files.isEmpty() ? new File(new File(home, "statistics"), genDate + ".log") : files.get(0);
	}

	public List<File> getFiles()
	{
		return dayFiles(home, genDate);
	}

	public Locale getLocale()
	{
		return locale;
	}
}
