/*
 * Holds one static switch, read once from a system property when the class loads.
 */
package com.alrero.backupcmd;

/**
 * Debug output of the usage survey (system property "com.ixdaria.obc.survey.debug").
 */
public final class DebugMode
{
	/**
	 * True only when the property equals "true", ignoring case; because it is non-final, code may
	 * change it at run time.
	 */
	public static boolean enabled = Boolean.getBoolean("com.ixdaria.obc.survey.debug");

	private DebugMode()
	{
	}
}
