/*
 * Holds one platform switch, fixed at class load from AppConfig.IS_WINDOWS; the class cannot be
 * instantiated.
 */
package com.alrero.backup;

import com.alrero.backupcmd.AppConfig;

/** What this platform supports: source shortcuts (Windows .lnk files) are resolved on Windows only. */
public final class Features
{
	public static final boolean shortcutsEnabled = AppConfig.IS_WINDOWS;

	private Features()
	{
	}
}
