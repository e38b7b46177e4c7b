/*
 * Every output method funnels into log, which prints nothing unless enabled is true.
 */
package com.ixdaria.obc.core;

import com.ixdaria.afc.util.LogHelper;

/**
 * Debug output of the core modules, on when the system property
 * "com.ixdaria.obc.core.debug" is true: one line per message, with time and module.
 */
public final class DebugLogger
{
	/**
	 * Read once at class load; debug copies it at that moment, so changing enabled later leaves
	 * debug unchanged.
	 */
	public static boolean enabled = Boolean.getBoolean("com.ixdaria.obc.core.debug");

	/** Same switch, under the name the UI and Lotus code read. */
	public static boolean debug = enabled;

	private DebugLogger()
	{
	}

	public static void log(String module, String message)
	{
		if (enabled)
		{
			System.out.println(LogHelper.getLogPrefix() + "[" + module + "] " + message);
		}
	}

	public static void debug(String module, String message)
	{
		log(module, message);
	}

	public static void debug(String module, String method, String message)
	{
		// The method is joined to the module with a dot, so module Backup and method run print as
		// [Backup.run].
		log(module + "." + method, message);
	}

	public static void trace(String module, String method, String message)
	{
		log(module + "." + method, message);
	}
}
