/*
 * Holds the debug switch, which is read once from a system property when the class loads.
 */
package com.alrero.backup;

/**
 * Switches of the client's server-facing tasks; debug logging is on with the system property
 * "com.alrero.backup.debug=true".
 */
public final class ServerPorts
{
	/**
	 * Setting the property after class loading has no effect, but the public field can be changed
	 * directly.
	 */
	public static boolean debug = Boolean.getBoolean("com.alrero.backup.debug");

	private ServerPorts()
	{
	}
}
