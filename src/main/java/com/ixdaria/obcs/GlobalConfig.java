/*
 * Reads the client's process-wide settings once, when the class loads, from system properties and
 * the operating system name. Host name, node name and address come from the local host lookup,
 * with fixed fallbacks when it fails.
 */
package com.ixdaria.obcs;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Settings of this client process, read once from system properties (-D...) and the host.
 */
public class GlobalConfig
{
	public static final String OS_NAME = System.getProperty("os.name", "");
	public static final boolean isWindows = OS_NAME.toLowerCase().startsWith("windows");
	public static final boolean IS_MAC_OS = OS_NAME.toLowerCase().startsWith("mac");

	/**
	 * Boolean.getBoolean is true only when the property is "true", ignoring case; an unset
	 * property or any other value gives false. Of these flags, only debug stays writable after
	 * startup.
	 */
	public static boolean debug = Boolean.getBoolean("com.ixdaria.obcs.debug");
	public static final boolean USE_LARGE_BUFFER = Boolean.getBoolean("com.ixdaria.obcs.useLargeBuffer");
	public static final boolean LEGACY_STREAM_DISABLED = Boolean.getBoolean("com.ixdaria.obcs.legacyStreamDisabled");
	/**
	 * Both edition flags are false when the property is missing or holds any value other than
	 * these two.
	 */
	public static final boolean IS_FILE_EDITION = "file".equalsIgnoreCase(System.getProperty("com.ixdaria.obcs.edition"));
	public static final boolean IS_APPLICATION_EDITION = "application".equalsIgnoreCase(System.getProperty("com.ixdaria.obcs.edition"));

	/** Hyper-V changed blocks come from the CBT filter-driver logs; false uses resilient change tracking (RCT). */
	public static boolean useCBT = !"false".equalsIgnoreCase(System.getProperty("com.ixdaria.obcs.useCBT"));
	/**
	 * Like useCBT, this is on unless the property is exactly "false", ignoring case, so an unset
	 * property leaves it on.
	 */
	public static boolean useDefaultSources = !"false".equalsIgnoreCase(System.getProperty("com.ixdaria.obcs.useDefaultSources"));
	public static boolean trackLocalPaths = Boolean.getBoolean("com.ixdaria.obcs.trackLocalPaths");

	public static String getVersion()
	{
		return System.getProperty("com.ixdaria.obcs.version", "");
	}

	public static String getHostName()
	{
		try
		{
			return InetAddress.getLocalHost().getHostName();
		}
		catch (UnknownHostException e)
		{
			return "localhost";
		}
	}

	/** Name of this cluster node; the host name unless set with -Dcom.ixdaria.obcs.localNode. */
	public static String getLocalNode()
	{
		// getHostName runs as the default argument even when the property is set.
		return System.getProperty("com.ixdaria.obcs.localNode", getHostName());
	}

	public static String getIpAddress()
	{
		try
		{
			return InetAddress.getLocalHost().getHostAddress();
		}
		catch (UnknownHostException e)
		{
			return "127.0.0.1";
		}
	}
}
