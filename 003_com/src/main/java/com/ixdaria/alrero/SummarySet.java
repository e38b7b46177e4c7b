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
		File[] folders = new File(home, "statistics").listFiles(File::isDirectory);
		if (folders == null)
		{
			return new File[0];
		}
		Arrays.sort(folders);
		return folders;
	}

	/** The first report's file of the day; a file that does not exist when no report has one. */
	public static File getFile(File home, String genDate)
	{
		File[] folders = reportFolders(home);
		for (File d : folders)
		{
			File f = new File(d, genDate + ".log");
			if (f.isFile())
			{
				return f;
			}
		}
		return new File(new File(home, "statistics"), genDate + ".log");
	}

	public List<File> getFiles()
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

	public Locale getLocale()
	{
		return locale;
	}
}
