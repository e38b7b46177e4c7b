/*
 * Fixes this host's identity at class load: the OS name from AppConfig, an optional alternative OS
 * name from a system property, and whether that alternative is in use. getCurrent asks AppConfig
 * for the computer name on every call.
 */
package com.alrero.backup;

import com.alrero.backupcmd.AppConfig;

/**
 * What this host stamps on what it backs up and matches updates against: the operating system's
 * name (or the alternative name set in com.alrero.backup.FilePermissions.altOsName, for a system
 * that reports itself under another name), and the current permission tag of a database whose
 * active copy moves between servers, the name of this computer.
 */
public final class FilePermissions
{
	public static final String osName = AppConfig.OS_NAME;

	public static final String altOsName = System.getProperty("com.alrero.backup.FilePermissions.altOsName", "");

	/**
	 * An absent property, or one holding only whitespace, leaves this false.
	 */
	public static final boolean useAltOsName = !"".equals(altOsName.trim());

	private FilePermissions()
	{
	}

	/** The owner a database copy backed up from this host carries: this computer's name. */
	public static String getCurrent()
	{
		return AppConfig.getComputerName();
	}
}
