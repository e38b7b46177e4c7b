package com.alrero.backupcmd;

/**
 * Debug switch of the reports and jobs (system property "com.ixdaria.obc.debug").
 */
public final class DebugSettings
{
	public static boolean debug = Boolean.getBoolean("com.ixdaria.obc.debug");

	private DebugSettings()
	{
	}
}
