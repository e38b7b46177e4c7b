/*
 * Immutable pair of the home folder and the locale, fixed at construction with no null checks.
 */
package com.ixdaria.obcs;

import java.io.File;
import java.util.Locale;

/**
 * What a backup-set run knows about its surroundings: the client home folder and the user's
 * locale for messages.
 */
public class BackupSetContext
{
	private final File homeDir;
	private final Locale locale;

	public BackupSetContext(File homeDir, Locale locale)
	{
		this.homeDir = homeDir;
		this.locale = locale;
	}

	public File getHomeDir()
	{
		return homeDir;
	}

	public Locale getLocale()
	{
		return locale;
	}
}
