/*
 * The property is read once when the class loads; the fields are plain mutable statics, so
 * changing debug later leaves verbose and enabled as they were.
 */
package com.ixdaria.wui;

/**
 * Debug switches of the web UI: debug, verbose and enabled are one flag under the three names
 * the actions use, set with -Dcom.ixdaria.wui.debug=true.
 */
public class DebugFlags
{
	public static boolean debug = Boolean.getBoolean("com.ixdaria.wui.debug");
	public static boolean verbose = debug;
	public static boolean enabled = debug;
}
