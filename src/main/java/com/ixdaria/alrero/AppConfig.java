/*
 * Global switches read by the client: they are public, static and mutable, so any code can change
 * them; the three ACB flags start false and useGrayedDisabledIcon starts true.
 */
package com.ixdaria.alrero;

/**
 * The client's product flags: whether the ACB edition is switched on, supported on this machine
 * and covered by the licence. Nothing here sets them: they are set by the licence's module check,
 * which no build of this client holds, so ACB stays off.
 */
public final class AppConfig
{
	public static boolean acbEnabled = false;
	public static boolean acbSupported = false;
	public static boolean acbLicensed = false;
	/** Disabled icons are drawn grayed (GrayedIcon) instead of hidden. */
	public static boolean useGrayedDisabledIcon = true;

	private AppConfig()
	{
	}
}
