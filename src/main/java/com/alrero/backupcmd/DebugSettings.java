/*
 * Two static switches, read once from system properties when the class loads; both stay false
 * unless the property is "true".
 */
package com.alrero.backupcmd;

/**
 * Debug switches of the reports and jobs (system property "com.ixdaria.obc.debug") and of the
 * VDDK library.
 */
public final class DebugSettings
{
	/**
	 * Non-final, so it can still be switched at run time after the property was read.
	 */
	public static boolean debug = Boolean.getBoolean("com.ixdaria.obc.debug");

	/** Tracing of the VDDK library (system property "com.ixdaria.obc.vddk.debug"). */
	public static boolean vddkDebug = Boolean.getBoolean("com.ixdaria.obc.vddk.debug");

	private DebugSettings()
	{
	}
}
