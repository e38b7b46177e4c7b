/*
 * Walks the report's folder depth first and keeps the files whose bare name fully matches the
 * pattern. listFiles gathers them as File objects in sorted order, and list formats each one after
 * cutting the home's path off the front. Subclasses only choose the folder below the home and the
 * name pattern.
 */
package com.ixdaria.obx.rpt;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * A report over one kind of file of a client home (the home itself or a mirror of it from the
 * backup server): the files of its folder whose names match, one line each (path below the
 * home, size, last modified in the report's language).
 */
public abstract class Report
{
	private final File home;
	private final String folder;
	private final Pattern names;
	private final Locale locale;

	protected Report(File home, String folder, String namePattern, Locale locale)
	{
		this.home = home;
		this.folder = folder;
		// Compiled once; matches() needs the whole file name to fit, so ".*\\.log" takes "a.log"
		// but not "a.log.1".
		this.names = Pattern.compile(namePattern);
		this.locale = locale;
	}

	public List<File> listFiles()
	{
		List<File> list = new ArrayList<File>();
		// An empty folder means the home itself is walked.
		collect(folder.isEmpty() ? home : new File(home, folder), list);
		return list;
	}

	public List<String> list()
	{
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
		// Every listed path begins with the home's path because files are built from it, so
		// cutting this prefix leaves the relative part: home /h and file /h/log/a.log give
		// log/a.log.
		String root = home.getPath() + File.separator;
		List<String> lines = new ArrayList<String>();
		for (File f : listFiles())
		{
			lines.add(f.getPath().substring(root.length()) + "\t" + f.length() + "\t" + df.format(new Date(f.lastModified())));
		}
		return lines;
	}

	private void collect(File dir, List<File> list)
	{
		// Null when the folder is missing or is not a directory; the walk then adds nothing.
		File[] files = dir.listFiles();
		if (files == null)
		{
			return;
		}
		// Sorting by path keeps the order the same from run to run, and subfolders are entered
		// where they fall in that order; directories are always entered whatever their names,
		// since the pattern applies to files only.
		Arrays.sort(files);
		for (File f : files)
		{
			if (f.isDirectory())
			{
				collect(f, list);
			}
			else if (names.matcher(f.getName()).matches())
			{
				list.add(f);
			}
		}
	}
}
