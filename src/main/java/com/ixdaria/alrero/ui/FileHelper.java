/*
 * Opens a location for the user: text starting with http, https, ftp or mailto goes to
 * BrowserLauncher, and anything else is taken as a local path and opened with java.awt.Desktop.
 * The result says whether something was opened.
 */
package com.ixdaria.alrero.ui;

import java.awt.Desktop;
import java.io.File;

/**
 * Opens a location for the user: a web address in the browser, a file or folder in the desktop's
 * program for it.
 */
public final class FileHelper
{
	private FileHelper()
	{
	}

	/**
	 * @return false when nothing could be opened
	 */
	public static boolean openLocation(String location)
	{
		if (location == null || location.trim().isEmpty())
		{
			return false;
		}
		String l = location.trim();
		if (l.matches("(?i)^(https?|ftp|mailto):.*"))
		{
			return BrowserLauncher.browse(l);
		}
		File f = new File(l);
		// A path that does not exist gives false before Desktop is asked.
		if (!f.exists())
		{
			return false;
		}
		try
		{
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN))
			{
				Desktop.getDesktop().open(f);
				return true;
			}
		}
		catch (Exception e)
		{
			// Errors from Desktop.open are printed to standard error and give false.
			System.err.println("[FileHelper.openLocation] " + l + ": " + e.getMessage());
		}
		return false;
	}
}
