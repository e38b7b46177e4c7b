/*
 * Every field is a static final computed when the class is first loaded, so a property or
 * environment change after that point has no effect. The lower-case fields repeat the OS tests
 * under other names.
 */
package com.alrero.backup;

/**
 * Platform facts of the running JVM and the client's switches. The switches are read once from
 * system properties named "com.alrero.backup." plus the field name (for example
 * -Dcom.alrero.backup.useManagerMkdirs=true); they are off unless set.
 */
public final class BackupOptions
{
	public static final String OS_NAME = System.getProperty("os.name", "");

	public static final String LINE_SEPARATOR = System.lineSeparator();

	/**
	 * Matching is on the lower-cased prefix, so "Windows 10" and "Mac OS X" both match. An unset
	 * os.name becomes "" and matches neither.
	 */
	public static final boolean IS_WINDOWS = OS_NAME.toLowerCase().startsWith("windows");

	public static final boolean IS_MAC = OS_NAME.toLowerCase().startsWith("mac");

	/**
	 * Either property is enough: a data model of "64", or an os.arch such as "amd64" or "aarch64"
	 * that contains "64".
	 */
	public static final boolean IS_64BIT_JVM = "64".equals(System.getProperty("sun.arch.data.model")) || System.getProperty("os.arch", "").contains("64");

	/** A 64-bit JVM needs a 64-bit OS; on Windows a 32-bit JVM also reports it (WOW64). */
	public static final boolean IS_64BIT_OS = IS_64BIT_JVM || (IS_WINDOWS && System.getenv("PROCESSOR_ARCHITEW6432") != null);

	public static final boolean isWindows = IS_WINDOWS;

	public static final boolean isMac = IS_MAC;

	public static final boolean isCbf = flag("isCbf");

	public static final boolean isApplet = flag("isApplet");

	public static final boolean javaFXPlatform = flag("javaFXPlatform");

	public static final boolean requireRoot = flag("requireRoot");

	public static final boolean disableUpdateCheck = flag("disableUpdateCheck");

	public static final boolean supportedOnWindows = flag("supportedOnWindows");

	public static final boolean useTimeZoneLocation = flag("useTimeZoneLocation");

	public static final boolean runAsNotesUser = flag("runAsNotesUser");

	public static final boolean useManagerMkdirs = flag("useManagerMkdirs");

	public static final boolean fileAccessFullPermission = flag("fileAccessFullPermission");

	/** The Notes data folder is set apart from the installation's (the Notes API then opens without its COM server). */
	public static final boolean customDataDir = flag("customDataDir");

	public static final boolean sortDescending = flag("sortDescending");

	private BackupOptions()
	{
	}

	private static boolean flag(String name)
	{
		// Boolean.getBoolean is true only when the property equals "true", ignoring case, so a
		// value of "yes" or "1" leaves the switch off.
		return Boolean.getBoolean("com.alrero.backup." + name);
	}

	/**
	 * The application name shown in messages (system property com.alrero.backup.appName).
	 */
	public static String getAppName()
	{
		// Unlike the switches, this is read on every call, and it falls back to "Backup".
		return System.getProperty("com.alrero.backup.appName", "Backup");
	}
}
