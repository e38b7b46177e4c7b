/*
 * One static switch, read once at class load and true only when its property is "true" in any
 * letter case. It is not final, so it can be changed at run time.
 */
package com.alrero.backupcmd;

/**
 * Switches of the routine reports (system properties).
 */
public final class Flags
{
	/** The missed backup report runs once at once when the service starts ("com.ixdaria.obc.report.skipInitialRun"). */
	public static boolean skipInitialRun = Boolean.getBoolean("com.ixdaria.obc.report.skipInitialRun");

	private Flags()
	{
	}
}
