package com.ixdaria.alrero.core.bset.file;

import java.io.File;

/**
 * Stand-in for the Windows probe of the installed mail clients (the program reads the registry
 * there). It looks for each client's mail store under the user's local application data folder
 * (LOCALAPPDATA, else the Windows default under user.home): Outlook Express keeps its stores in
 * "Identities", Windows Mail in "Microsoft/Windows Mail", Windows Live Mail in
 * "Microsoft/Windows Live Mail". Outside Windows none of these folders exist.
 */
public final class MailClientDetector
{
	private MailClientDetector()
	{
	}

	private static boolean hasStore(String folder)
	{
		String base = System.getenv("LOCALAPPDATA");
		File dir = base != null ? new File(base) : new File(System.getProperty("user.home"), "AppData/Local");
		return new File(dir, folder).isDirectory();
	}

	public static boolean hasOutlookExpress()
	{
		return hasStore("Identities");
	}

	public static boolean hasWindowsMail()
	{
		return hasStore("Microsoft/Windows Mail");
	}

	public static boolean hasWindowsLiveMail()
	{
		return hasStore("Microsoft/Windows Live Mail");
	}
}
