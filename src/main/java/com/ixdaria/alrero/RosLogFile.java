/*
 * Loads a log file's lines in full when constructed and keeps them with its folder and file names.
 * getNamePattern builds a regex for any file directly in <searchDir>/<dirName>. listNames recovers
 * that folder from the regex, lists it and returns the matching names in path order. getFile gives
 * the path of one file and can create its folders.
 */
package com.ixdaria.alrero;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A log file of a client's log folder (&lt;log home&gt;/&lt;folder&gt;/&lt;file&gt;), its own or one mirrored
 * from the backup server (rosLog), read whole.
 */
public class RosLogFile
{
	/**
	 * Matches the leading \Q…\E quote that namePattern writes, so group 1 is the quoted folder
	 * path with its trailing separator.
	 */
	private static final Pattern FOLDER = Pattern.compile("^\\\\Q(.*?)\\\\E");

	protected final ClientEnvironment env;
	protected final File file;
	protected final String dirName;
	protected final String fileName;
	private final List<String> lines;

	public RosLogFile(ClientEnvironment env, File file, String dirName, String fileName) throws IOException
	{
		this.env = env;
		this.file = file;
		this.dirName = dirName;
		this.fileName = fileName;
		// The lines are read at construction, so later writes are not seen; a file that is
		// unreadable or not valid UTF-8 fails the constructor with an IOException.
		this.lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
	}

	public File getFile()
	{
		return file;
	}

	public List<String> getLines()
	{
		return lines;
	}

	/** The pattern of the paths of the files of the folder; its group 1 is a file's name. */
	public static String getNamePattern(File searchDir, String dirName)
	{
		// The name part excludes the separator, so files in subfolders never match.
		return namePattern(new File(searchDir, dirName), "([^" + Pattern.quote(File.separator) + "]+)");
	}

	protected static String namePattern(File folder, String namePart)
	{
		return Pattern.quote(folder.getPath() + File.separator) + namePart;
	}

	/** The names (group 1) of the files whose paths match a pattern of getNamePattern, sorted. */
	public static List<String> listNames(String regex)
	{
		List<String> names = new ArrayList<String>();
		Matcher folder = FOLDER.matcher(regex);
		// A regex without the leading quote, or a folder that is missing or unreadable, gives an
		// empty list.
		File[] files = folder.find() ? new File(folder.group(1)).listFiles() : null;
		if (files == null)
		{
			return names;
		}
		Arrays.sort(files);
		Pattern p = Pattern.compile(regex);
		for (File f : files)
		{
			Matcher m = p.matcher(f.getPath());
			if (f.isFile() && m.matches())
			{
				names.add(m.group(1));
			}
		}
		return names;
	}

	public static File getFile(File searchDir, String dirName, String fileName, boolean create)
	{
		File f = new File(new File(searchDir, dirName), fileName);
		if (create)
		{
			// Only the parent folders are created, not the file itself.
			f.getParentFile().mkdirs();
		}
		return f;
	}
}
