/*
 * Static queries that map a file set's settings to the Windows sources it covers; several sources
 * share one flag, or accept either of two flags.
 */
package com.ixdaria.alrero.core.bset.file;

import com.ixdaria.obx.cxp.cloud.FileSettings;

/**
 * Which known Windows sources a file set's settings select. The pictures, music and videos
 * folders are part of the user's documents there, so they follow the documents flag; Outlook
 * covers Outlook Express, Windows Mail covers Windows Live Mail.
 */
public final class FileSourceHelper
{
	/**
	 * Private and empty so the class cannot be instantiated; only its static methods are used.
	 */
	private FileSourceHelper()
	{
	}

	public static boolean hasDesktop(FileSettings s)
	{
		return s.getWindowsDesktop();
	}

	public static boolean hasDocuments(FileSettings s)
	{
		return s.getWindowsMyDocuments();
	}

	/**
	 * Pictures, and likewise music and videos below, read the documents flag, so all four switch
	 * on and off together.
	 */
	public static boolean hasPictures(FileSettings s)
	{
		return s.getWindowsMyDocuments();
	}

	public static boolean hasMusic(FileSettings s)
	{
		return s.getWindowsMyDocuments();
	}

	public static boolean hasVideos(FileSettings s)
	{
		return s.getWindowsMyDocuments();
	}

	public static boolean hasOutlook(FileSettings s)
	{
		// True when either Outlook flag is set.
		return s.getWindowsOutlook() || s.getWindowsOutlookExpress();
	}

	public static boolean hasWindowsMail(FileSettings s)
	{
		// True when either Windows Mail flag is set.
		return s.getWindowsMail() || s.getWindowsLiveMail();
	}
}
