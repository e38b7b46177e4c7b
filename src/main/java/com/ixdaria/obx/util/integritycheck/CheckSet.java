/*
 * Locates one check log from the home and the run's name and reads it whole; the locale is only
 * carried along for whoever formats the lines.
 */
package com.ixdaria.obx.util.integritycheck;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

/**
 * The log of one integrity check run, as the check writes it:
 * &lt;home&gt;/system/IntegrityCheck/&lt;time&gt;.log.
 */
public class CheckSet
{
	private final File file;
	private final Locale locale;

	public CheckSet(File home, String checkSetDate, Locale locale)
	{
		this.file = getFile(home, checkSetDate);
		this.locale = locale;
	}

	public static File getFile(File home, String checkSetDate)
	{
		// Home /h and run run1 give /h/system/IntegrityCheck/run1.log; an empty run name gives a
		// file named .log in that folder, whose parent CheckSetReader lists.
		return new File(new File(new File(home, "system"), "IntegrityCheck"), checkSetDate + ".log");
	}

	public Locale getLocale()
	{
		return locale;
	}

	public List<String> getLines() throws IOException
	{
		// Reads the file in one go as UTF-8; a missing file or bytes that are not valid UTF-8
		// throw IOException.
		return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
	}
}
