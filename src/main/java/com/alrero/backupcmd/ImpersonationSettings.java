/*
 * Computed once at class load: off on any other platform whatever the property says. It stays
 * writable afterwards since it is not final.
 */
package com.alrero.backupcmd;

/**
 * Whether the backup jobs run as the backup set's Windows user (impersonation; Windows only, on
 * with the system property "com.ixdaria.obc.impersonation").
 */
public final class ImpersonationSettings
{
	public static boolean enabled = AppConfig.IS_WINDOWS && Boolean.getBoolean("com.ixdaria.obc.impersonation");

	private ImpersonationSettings()
	{
	}
}
