/*
 * Read once when the class loads; Boolean.getBoolean is true only when the property's value is
 * true, ignoring case. The field is public and non-final, so code may still set it.
 */
package com.alrero.backupcmd;

/**
 * Options of the routine reports (system properties).
 */
public final class RunOptions
{
	/** Send the daily backup alert once as soon as the service starts ("com.ixdaria.obc.report.runAtStartup"). */
	public static boolean runAtStartup = Boolean.getBoolean("com.ixdaria.obc.report.runAtStartup");

	private RunOptions()
	{
	}
}
