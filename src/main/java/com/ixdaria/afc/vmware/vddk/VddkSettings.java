package com.ixdaria.afc.vmware.vddk;

import java.io.PrintStream;

/**
 * Global VDDK switches, set as system properties.
 */
public class VddkSettings
{
	/** VDDK is not used at all. */
	public static boolean disabled = Boolean.getBoolean("com.ixdaria.afc.vmware.vddk.disabled");

	/** The library logs in detail. */
	public static boolean debug = Boolean.getBoolean("com.ixdaria.afc.vmware.vddk.debug");

	/** Where the native library's own output goes; null leaves it where the library writes it. */
	public static PrintStream dllStream = null;
}
