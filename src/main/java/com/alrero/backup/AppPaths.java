/*
 * Static lookups of the client's folders. The data folder comes from a system property that is
 * read on every call. The cache folder is the fixed name "cache" inside it.
 */
package com.alrero.backup;

/**
 * Folders of the client application.
 */
public final class AppPaths
{
	private AppPaths()
	{
	}

	/**
	 * The application's data folder (system property com.alrero.backup.dataDir); null when none
	 * is set.
	 */
	public static String getDataDir()
	{
		return System.getProperty("com.alrero.backup.dataDir");
	}

	/**
	 * The name of the cache folder inside the data folder.
	 */
	public static String getCacheDirName()
	{
		return "cache";
	}
}
