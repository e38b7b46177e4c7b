package com.ixdaria.obc.core;

import com.alrero.backupcmd.AppConfig;
import com.alrero.backupcmd.LocalServer;

import java.io.File;
import java.util.Properties;

/**
 * Utility class for locating afc.opt and cb.opt and extracting the name-value
 * pairs.
 * 
 */
public final class OptionLoader
{
	/**
	 * Value of the internal.spoolPermission system property.
	 */
	public static boolean spoolPermission = false;

	/**
	 * Loads afc.opt and cb.opt from the given directory into the system
	 * properties. Only the first call has any effect.
	 * 
	 * @param installDir
	 *                directory holding the option files.
	 */
	public static void load(File installDir)
	{
		// Only the first call loads anything. Later calls return at once, even with a different
		// directory.
		if (loaded)
			return;
		loaded = true;

		Properties _props = System.getProperties();

		// afc.opt is read before cb.opt. Both are loaded into the live system properties object.
		File f = new File(installDir, "afc.opt");
		if (f.exists())
			LocalServer.loadOptions(_props, f);
		f = new File(installDir, "cb.opt");
		if (f.exists())
			LocalServer.loadOptions(_props, f);
		// This is read after both files load, so either option file can set it. The match ignores
		// case.
		spoolPermission = "true".equalsIgnoreCase(
			System.getProperty("internal.spoolPermission"));
		boolean isPrintSystemProperties = "true".equalsIgnoreCase(
			System.getProperty("internal.printSystemProperties"));
		// Prints only the OS values held in AppConfig, not the full property list.
		if(isPrintSystemProperties)
		{
			System.out.println("[System Property] os.name = " +
				AppConfig.osName);
			System.out.println("[System Property] os.version = " +
				AppConfig.osVersion);
		}
	}

	private static boolean loaded;
}
